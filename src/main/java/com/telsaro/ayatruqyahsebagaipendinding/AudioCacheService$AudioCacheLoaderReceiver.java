package com.telsaro.ayatruqyahsebagaipendinding;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheLoader results. Only a result for the file in loadingFileName is used; any
 * other is dropped. Every handled outcome clears the loading state.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {

	final AudioCacheService service;

	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("com.telsaro.ayatruqyahsebagaipendinding.AudioCacheLoader.broadcast.LOADED".equals(action)) {
			final String fileName = intent.getStringExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.FILENAME");
			if (fileName != null && fileName.equals(service.loadingFileName)) {
				// The loaded file becomes the current one, which queueLoad and onDestroy save back
				// to.
				service.pendingFileName = fileName;
				service.cache = (AudioCacheMap)intent.getParcelableExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.AUDIO_CACHE");
				if (fileName.equals(service.queuedFileName)) {
					service.queuedFileName = "";
				}
				// The replacing cache needs its own listener. The one set in onCreate stays on the
				// replaced object.
				service.cache.setListener(new CacheLoadListener(this));
				service.broadcastLoaded(fileName);
				service.loading = false;
				service.loadingFileName = "";
			}
		} else if ("com.telsaro.ayatruqyahsebagaipendinding.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
			final String fileName = intent.getStringExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.FILENAME");
			if (fileName != null && fileName.equals(service.loadingFileName)) {
				service.broadcastCancelled(fileName);
				service.loading = false;
				service.loadingFileName = "";
			}
		} else if ("com.telsaro.ayatruqyahsebagaipendinding.AudioCacheLoader.broadcast.ERROR".equals(action)) {
			final String fileName = intent.getStringExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.FILENAME");
			if (fileName != null && fileName.equals(service.loadingFileName)) {
				service.broadcastError();
				service.loading = false;
				service.loadingFileName = "";
			}
		}			
	}
}
