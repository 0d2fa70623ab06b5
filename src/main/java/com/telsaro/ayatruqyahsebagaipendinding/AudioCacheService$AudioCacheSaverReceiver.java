package com.telsaro.ayatruqyahsebagaipendinding;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheSaver results. Saved, cancelled and error all end the save and then start any
 * queued load. A failed save therefore does not leave a queued load stuck.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {

	final AudioCacheService service;

	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("com.telsaro.ayatruqyahsebagaipendinding.AudioCacheSaver.broadcast.SAVED".equals(action)) {
			final String fileName = intent.getStringExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.FILENAME");
			if (fileName != null && fileName.equals(service.savingFileName)) {
				service.broadcastSaved(fileName);
				service.saving = false;
				service.savingFileName = "";
				if (service.queuedFileName != null && service.queuedFileName.length() > 0) {
					// loadCache may skip the request, e.g. when that file is already loading or
					// `cache` is null. Clearing the queue afterwards drops the request either way.
					service.loadCache(service.queuedFileName);
					service.queuedFileName = "";
				}
			}
		} else if ("com.telsaro.ayatruqyahsebagaipendinding.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
			final String fileName = intent.getStringExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.FILENAME");
			if (fileName != null && fileName.equals(service.savingFileName)) {
				service.broadcastCancelled(fileName);
				service.saving = false;
				service.savingFileName = "";
				if (service.queuedFileName != null && service.queuedFileName.length() > 0) {
					service.loadCache(service.queuedFileName);
					service.queuedFileName = "";
				}
			}
		} else if ("com.telsaro.ayatruqyahsebagaipendinding.AudioCacheSaver.broadcast.ERROR".equals(action)) {
			final String fileName = intent.getStringExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.FILENAME");
			if (fileName != null && fileName.equals(service.savingFileName)) {
				service.broadcastError();
				service.saving = false;
				service.savingFileName = "";
				if (service.queuedFileName != null && service.queuedFileName.length() > 0) {
					service.loadCache(service.queuedFileName);
					service.queuedFileName = "";
				}
			}
		}			 
	}
}
