package com.telsaro.ayatruqyahsebagaipendinding;

/**
 * Sends a STATUS_CHANGE broadcast for each status change in the service's cache.
 */
final class ServiceCacheListener implements CacheListener {
	final AudioCacheService service;

	ServiceCacheListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChanged(String fromUri, DownloadStatus status) {
		service.broadcastStatusChange(fromUri, status);
	}
}
