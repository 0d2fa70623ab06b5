/*
 * Runs on the IntentService worker thread. It takes the AudioCacheMap parcelled into the
 * AUDIO_CACHE extra, writes it with AudioCacheMap.save, and broadcasts the outcome together with
 * the file name.
 */
package com.telsaro.ayatruqyahsebagaipendinding;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE extra to the private file FILENAME, then broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The single-argument getParcelableExtra is deprecated on newer API levels, hence the
	 * suppression.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.FILENAME");
		final AudioCacheMap cache = intent.getParcelableExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.AUDIO_CACHE");
		String action = "com.telsaro.ayatruqyahsebagaipendinding.AudioCacheSaver.broadcast.SAVED";
		// MODE_PRIVATE replaces any earlier file of that name. The stream is closed, which flushes
		// the buffer, before the broadcast goes out.
		try (DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(
				openFileOutput(fileName, Context.MODE_PRIVATE)))) {
			cache.save(dos);
		} catch (IOException ex) {
			ex.printStackTrace();
			action = "com.telsaro.ayatruqyahsebagaipendinding.AudioCacheSaver.broadcast.ERROR";
		}
		final Intent broadcastIntent = new Intent(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.FILENAME", fileName);
		sendBroadcast(broadcastIntent);
	}
}
