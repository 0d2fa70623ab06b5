/*
 * Lifecycle states of a task; the playlist tests set CANCELLED on PlaylistData.
 */
package com.telsaro.ayatruqyahsebagaipendinding;

enum TaskState {
	PENDING,
	RUNNING,
	DONE,
	ERROR,
	CANCELLED
}
