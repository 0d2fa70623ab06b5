package com.telsaro.ayatruqyahsebagaipendinding;

import android.app.Application;

/**
 * The application. getInstance() gives the running instance to code that has no Context.
 */
public class AndromoAcraApplication extends Application {
	private static AndromoAcraApplication instance;

	public static AndromoAcraApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}
}
