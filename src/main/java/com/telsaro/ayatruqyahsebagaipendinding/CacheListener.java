/*
 * Callback that AudioCacheMap.setStatus calls when an entry's status changes.
 */
package com.telsaro.ayatruqyahsebagaipendinding;

interface CacheListener {
	void onStatusChanged(String fromUri, DownloadStatus status);
}
