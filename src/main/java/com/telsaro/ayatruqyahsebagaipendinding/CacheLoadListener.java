package com.telsaro.ayatruqyahsebagaipendinding;

/**
 * Sends a STATUS_CHANGE broadcast for each status change in a cache the loader receiver put in
 * place.
 */
final class CacheLoadListener implements CacheListener {
	final AudioCacheService.AudioCacheLoaderReceiver receiver;

	CacheLoadListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void onStatusChanged(String fromUri, DownloadStatus status) {
		receiver.service.broadcastStatusChange(fromUri, status);
	}
}
