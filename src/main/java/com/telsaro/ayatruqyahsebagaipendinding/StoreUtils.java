/*
 * Decides store handling from Build.MANUFACTURER, comparing without regard to case, and builds
 * Samsung store URIs. Opening a store is passed on to MarketLinks.openMarketLink.
 */
package com.telsaro.ayatruqyahsebagaipendinding;

import android.content.Context;
import android.os.Build;

/**
 * Which store the device has, and opening it.
 */
final class StoreUtils {

	static boolean isAmazonDevice() {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	static boolean isSamsungDevice() {
		return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
	}

	static String samsungAppsUri(String packageName) {
		return "samsungapps://ProductDetail/" + packageName;
	}

	static void openStore(Context context, String storeUri, String webUrl) {
		MarketLinks.openMarketLink(context, storeUri, webUrl);
	}
}
