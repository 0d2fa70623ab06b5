/*
 * Handles queued download intents one at a time on the IntentService worker thread. It opens the
 * URL, rejects a non-200 response or a listed content type, and streams the body into the target
 * file in 8192-byte chunks. Every outcome is broadcast as a copy of a single result intent that
 * carries FROM_URI, and TO_PATH from the DOWNLOADING step on. Cancellation crosses threads through
 * the volatile currentUri and cancelled fields: onStartCommand sets cancelled on the main thread,
 * and the copy loop checks it between reads.
 */
package com.telsaro.ayatruqyahsebagaipendinding;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH with an HTTP(S) GET and reports DOWNLOADING, then DOWNLOADED,
 * ERROR or CANCELLED. A failed or cancelled download leaves no file.
 */
public class FileDownloader extends IntentService {
	/** Written from the main thread (onStartCommand) and read by the worker thread. */
	private volatile String currentUri;
	/**
	 * Only the download in progress can be cancelled. A CANCEL naming any other URI leaves this
	 * false.
	 */
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * CANCEL is acted on here, on the main thread, as the worker thread is busy with the download
	 * it is meant to stop. The queued CANCEL then reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.telsaro.ayatruqyahsebagaipendinding.FileDownloader.action.CANCEL".equals(intent.getAction())
				&& currentUri != null && currentUri.equals(intent.getStringExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.FROM_URI"))) {
			cancelled = true;
		}
		// super still queues every intent, including CANCEL, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || "com.telsaro.ayatruqyahsebagaipendinding.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		final String fromUri = intent.getStringExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.FROM_URI");
		final String toPath = intent.getStringExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.TO_PATH");
		final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.UNACCEPTABLE_MIME_TYPES");
		// Cleared here so a flag left over from the previous download cannot stop this one.
		cancelled = false;
		currentUri = fromUri;
		final Intent result = new Intent();
		result.putExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.FROM_URI", fromUri);
		// TO_PATH is added before the first broadcast, so it stays on every later broadcast built
		// from the same result intent.
		broadcast("DOWNLOADING", result.putExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.TO_PATH", toPath));
		try {
			final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
			try {
				connection.setRequestProperty("Accept", intent.getStringExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.ACCEPT_HEADER"));
				final int code = connection.getResponseCode();
				// Any status other than 200 is an error, including 206 or a redirect the
				// connection did not follow.
				if (code != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + code + " for " + fromUri);
				}
				final String type = connection.getContentType();
				if (type != null && unacceptable != null
						&& unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
					throw new IOException("Unacceptable content type " + type + " for " + fromUri);
				}
				try (InputStream in = connection.getInputStream();
						OutputStream out = new FileOutputStream(toPath)) {
					final byte[] buffer = new byte[8192];
					int count;
					// cancelled is tested before each read, so a cancel takes effect after at most
					// one more chunk. A read that blocks delays it.
					while (!cancelled && (count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
				}
			} finally {
				connection.disconnect();
			}
			// A cancelled copy leaves a partial file, which is removed here before CANCELLED is
			// sent.
			if (cancelled) {
				new File(toPath).delete();
				broadcast("CANCELLED", result);
			} else {
				// AUTOPLAY goes only onto DOWNLOADED and defaults to false.
				result.putExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.AUTOPLAY",
						intent.getBooleanExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.AUTOPLAY", false));
				broadcast("DOWNLOADED", result);
			}
		} catch (IOException ex) {
			new File(toPath).delete();
			// String.valueOf turns a null message into "null", so the extra is always a string.
			broadcast("ERROR", result.putExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.ERROR_MESSAGE", String.valueOf(ex.getMessage())));
		}
		// Reset after the result so a CANCEL arriving between downloads matches nothing.
		currentUri = null;
	}

	private void broadcast(String name, Intent intent) {
		intent.setAction("com.telsaro.ayatruqyahsebagaipendinding.FileDownloader.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// A copy is sent so that later putExtra calls on the result intent cannot alter an intent
		// already passed to sendBroadcast.
		sendBroadcast(new Intent(intent));
	}
}
