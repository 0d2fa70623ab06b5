/*
 * Runs on the IntentService worker thread. It opens the private file named by the FILENAME extra,
 * fills a new AudioCacheMap from it, and broadcasts the outcome with that file name attached, so
 * receivers can tell which file the answer is about.
 */
package com.telsaro.ayatruqyahsebagaipendinding;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the cache that AudioCacheSaver wrote to the private file FILENAME, then broadcasts LOADED
 * with it as AUDIO_CACHE, or ERROR.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.FILENAME");
		final Intent broadcastIntent = new Intent();
		// Try-with-resources closes the stream on both paths. A missing file
		// (FileNotFoundException is an IOException) or a malformed one ends in the ERROR action.
		try (DataInputStream dis = new DataInputStream(new BufferedInputStream(openFileInput(fileName)))) {
			final AudioCacheMap cache = new AudioCacheMap();
			cache.load(dis);
			broadcastIntent.setAction("com.telsaro.ayatruqyahsebagaipendinding.AudioCacheLoader.broadcast.LOADED");
			broadcastIntent.putExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.AUDIO_CACHE", cache);
		} catch (IOException ex) {
			broadcastIntent.setAction("com.telsaro.ayatruqyahsebagaipendinding.AudioCacheLoader.broadcast.ERROR");
		}
		// Every category on a broadcast intent must appear in the receiver's filter, so receivers
		// have to list CATEGORY_DEFAULT.
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.FILENAME", fileName);
		sendBroadcast(broadcastIntent);
	}
}
