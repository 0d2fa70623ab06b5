/*
 * Playback orders, saved by name in playlist files; a renamed constant makes loading fail.
 */
package com.telsaro.ayatruqyahsebagaipendinding;

enum PlayOrder {
	RANDOM,
	SEQUENTIAL,
	SHUFFLE
}
