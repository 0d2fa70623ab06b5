/*
 * Reports whether external storage is in the mounted state that Environment reports.
 */
package com.telsaro.ayatruqyahsebagaipendinding;

import android.os.Environment;

final class StorageUtils {
	static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
