package com.telsaro.ayatruqyahsebagaipendinding;

/**
 * One cache entry. The flag is set while the downloaded file is present.
 */
final class CacheItem {
	String path = "";
	boolean flag;
	int position;
	DownloadStatus status = DownloadStatus.NONE;

	static CacheItem empty() {
		return new CacheItem();
	}
}
