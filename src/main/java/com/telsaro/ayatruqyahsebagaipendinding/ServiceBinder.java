package com.telsaro.ayatruqyahsebagaipendinding;

import android.os.Binder;

/**
 * Gives a bound client the service itself.
 */
public final class ServiceBinder extends Binder {
	private final AudioCacheService service;

	ServiceBinder(AudioCacheService service) {
		this.service = service;
	}

	public AudioCacheService getService() {
		return service;
	}
}
