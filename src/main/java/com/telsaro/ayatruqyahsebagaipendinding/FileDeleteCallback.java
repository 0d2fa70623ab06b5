package com.telsaro.ayatruqyahsebagaipendinding;

import java.io.File;

/**
 * Deletes a cached file once FileExistsCheckTask has checked it, then resets its cache entry and
 * reports the deletion; a file that cannot be deleted is reported as an error.
 */
final class FileDeleteCallback {
	private final AudioCacheService service;
	private final String fromUri;
	private final String path;

	FileDeleteCallback(AudioCacheService service, String fromUri, String path) {
		this.service = service;
		this.fromUri = fromUri;
		this.path = path;
	}

	void onChecked(boolean exists) {
		if (exists && !new File(path).delete()) {
			service.broadcastErrorMessage(path, "Unable to delete " + path);
		} else {
			service.setFlag(fromUri, false);
			service.setStatus(fromUri, DownloadStatus.READY);
			service.broadcastDeleted(fromUri, path);
		}
	}
}
