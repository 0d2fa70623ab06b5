package com.telsaro.ayatruqyahsebagaipendinding;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles FileDownloader broadcasts for URIs the cache contains. `cache` is used without a null
 * check. onCreate sets it before registering this receiver, and onDestroy unregisters before
 * clearing it.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("com.telsaro.ayatruqyahsebagaipendinding.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
			final String fromUri = intent.getStringExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
				final String toPath = intent.getStringExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.TO_PATH");
				// DOWNLOADING is set only here, when the downloader reports progress. Before that,
				// download() leaves the item QUEUED, so cancelDownload cannot cancel it yet.
				service.cache.setStatus(fromUri, DownloadStatus.DOWNLOADING);
				service.broadcastDownloading(fromUri, toPath);
			}
		} 
		if ("com.telsaro.ayatruqyahsebagaipendinding.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
			final String fromUri = intent.getStringExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
				final String toPath = intent.getStringExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.TO_PATH");
				// The flag marks the file as present. deleteCachedFile sets it back to false.
				service.cache.setFlag(fromUri, true);
				service.cache.setStatus(fromUri, DownloadStatus.DOWNLOADED);
				final boolean autoPlay = intent.getBooleanExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.AUTOPLAY", false);
				service.broadcastDownloaded(fromUri, toPath, autoPlay);
			}
		} else if ("com.telsaro.ayatruqyahsebagaipendinding.FileDownloader.broadcast.CANCELLED".equals(action)) {
			final String fromUri = intent.getStringExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
				// A cancelled download only updates the status. No AudioCache broadcast is sent
				// for it.
				service.cache.setStatus(fromUri, DownloadStatus.CANCELLED);
			}
		} else if ("com.telsaro.ayatruqyahsebagaipendinding.FileDownloader.broadcast.ERROR".equals(action)) {
			final String fromUri = intent.getStringExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
				service.cache.setStatus(fromUri, DownloadStatus.ERROR);
				final String path = intent.getStringExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.ERROR_MESSAGE");
				// A non-empty ERROR_MESSAGE value is forwarded as the FILE extra. Without one,
				// FILE is the empty string.
				if (path != null && path.length() > 0) {
					service.broadcastErrorFile(path);
				} else {
					service.broadcastError();
				}
			}
		}
	}
}
