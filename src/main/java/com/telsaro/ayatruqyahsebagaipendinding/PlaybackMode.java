/*
 * Enumerates the two playback choices, STREAM and DOWNLOAD_AND_PLAY.
 */
package com.telsaro.ayatruqyahsebagaipendinding;

enum PlaybackMode {
	STREAM,
	DOWNLOAD_AND_PLAY
}
