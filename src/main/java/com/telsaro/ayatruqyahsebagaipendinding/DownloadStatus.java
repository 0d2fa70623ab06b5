/*
 * Download states kept per cache entry; new entries start at NONE.
 */
package com.telsaro.ayatruqyahsebagaipendinding;

enum DownloadStatus {
	NONE,
	READY,
	QUEUED,
	DOWNLOADING,
	DOWNLOADED,
	CANCELLED,
	ERROR
}
