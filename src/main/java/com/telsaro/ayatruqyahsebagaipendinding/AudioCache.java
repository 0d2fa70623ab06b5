/*
 * Per source URI, the cache keeps a local file path, a flag, a playback position and a download
 * status. AudioCacheMap implements it, and its setters create entries that are missing.
 */
package com.telsaro.ayatruqyahsebagaipendinding;

/**
 * Downloaded audio files, keyed by the URI they came from.
 */
interface AudioCache {
	CacheItem getItem(String fromUri);

	void setPositionAndStatus(String fromUri, int position, DownloadStatus status);

	void setPosition(String fromUri, int position);

	String getDirectory();

	void setStatus(String fromUri, DownloadStatus status);

	/**
	 * In AudioCacheMap this is true for any entry, even one with an empty path. hasItem is true
	 * only when the path is not empty.
	 */
	boolean contains(String fromUri);

	boolean hasItem(String fromUri);

	void setFlag(String fromUri, boolean flag);

	void setPath(String fromUri, String pathToFile);

	DownloadStatus getStatus(String fromUri);

	String getFilePath(String fromUri);

	String getFileName(String fromUri);

	String generatePath(String fromUri);

	void setListener(CacheListener listener);
}
