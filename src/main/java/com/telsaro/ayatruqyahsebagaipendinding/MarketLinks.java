package com.telsaro.ayatruqyahsebagaipendinding;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Store links. Which store this build is for is read from the bool resources amazon_build and
 * custom_store_link.
 */
final class MarketLinks {

	static boolean isAmazonBuild() {
		return AndromoAcraApplication.getInstance().getResources().getBoolean(R.bool.amazon_build);
	}

	static boolean usesCustomStoreLink() {
		return AndromoAcraApplication.getInstance().getResources().getBoolean(R.bool.custom_store_link);
	}

	/**
	 * The custom store's link for the sublink, from the custom_store_link_pattern resource; "" when
	 * the pattern is empty.
	 */
	static String resolveStoreLink(Context context, String sublink) {
		final String pattern = context.getString(R.string.custom_store_link_pattern);
		return pattern.length() > 0 ? String.format(pattern, sublink) : "";
	}

	/**
	 * "details?id=PACKAGE" gives "android?p=PACKAGE"; a sublink that names no app gives "".
	 */
	static String extractAmazonId(String sublink) {
		if (sublink.startsWith("details?id=") && sublink.length() > "details?id=".length()) {
			return "android?p=" + sublink.substring("details?id=".length());
		}
		return "";
	}

	/**
	 * Views storeUri; with no app for it, webUrl; with neither, a toast.
	 */
	static void openMarketLink(Context context, String storeUri, String webUrl) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUri)));
		} catch (ActivityNotFoundException ex) {
			try {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
			} catch (ActivityNotFoundException e) {
				Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
