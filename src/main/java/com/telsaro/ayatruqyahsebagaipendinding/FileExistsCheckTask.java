package com.telsaro.ayatruqyahsebagaipendinding;

import android.os.AsyncTask;

import java.io.File;

/**
 * Checks off the main thread whether a file exists, and hands the answer to the callback on the
 * main thread.
 */
@SuppressWarnings("deprecation")
final class FileExistsCheckTask extends AsyncTask<String, Void, Boolean> {
	private final FileDeleteCallback callback;

	FileExistsCheckTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).exists();
	}

	@Override
	protected void onPostExecute(Boolean exists) {
		callback.onChecked(exists);
	}
}
