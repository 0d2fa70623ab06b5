/*
 * Checks how MainActivity opens bundled PDFs and store links, and what PDFAssetProvider serves.
 * Entries added to the shadow package manager act as installed apps. After checkActivities(true),
 * starting an activity that nothing resolves fails, which drives the fallbacks. For PDFs the order
 * is Adobe Reader, then an install prompt whose Yes opens the store chosen from
 * Build.MANUFACTURER; for store links it is a web address, then a toast.
 */
package com.telsaro.ayatruqyahsebagaipendinding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PdfAndStoreTest {
	/**
	 * Provider authority URI; file names are appended after the final slash.
	 */
	private static final String BASE = "content://com.telsaro.ayatruqyahsebagaipendinding.provider.PDFAssetProvider/";
	private MainActivity activity;
	private ShadowPackageManager packageManager;

	@Before
	public void setUp() {
		activity = Robolectric.setupActivity(MainActivity.class);
		packageManager = shadowOf(activity.getPackageManager());
	}

	/** Installs an app viewing URIs with these schemes. */
	private void install(String name, String... schemes) {
		final ComponentName component = new ComponentName("test.app", name);
		final IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		// Implicit intents sent through startActivity carry CATEGORY_DEFAULT, so the filter needs
		// it to match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String scheme : schemes) {
			filter.addDataScheme(scheme);
		}
		packageManager.addActivityIfNotPresent(component);
		packageManager.addIntentFilterForActivity(component, filter);
	}

	private Intent click(int position) {
		// Clicks the entry at position and returns the activity that was started, or null if none
		// was.
		activity.getListView().performItemClick(null, position, position);
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Opens the first PDF with no viewer and no Adobe Reader: the install prompt shows. */
	private AlertDialog prompt() {
		// Only valid after checkActivities(true). The Adobe Reader launch then fails, nothing is
		// recorded as started, and the dialog appears.
		assertNull(click(0));
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Runs work the button handler posted before the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String storeOpenedByYes() {
		// Presses Yes on a new prompt and returns the store URI it opened.
		press(prompt(), DialogInterface.BUTTON_POSITIVE);
		return shadowOf(activity).getNextStartedActivity().getDataString();
	}

	@Test
	public void opensPdfInInstalledViewer() {
		// Android asks the provider for the type of the untyped query; Robolectric does not, so answer it here.
		final ResolveInfo viewer = new ResolveInfo();
		// Registered for ACTION_VIEW with CATEGORY_DEFAULT on Pdf38121.pdf and no type, the same
		// intent shape the viewer lookup queries.
		viewer.activityInfo = packageManager.addActivityIfNotPresent(new ComponentName("test.viewer", "test.viewer.Pdf"));
		packageManager.addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse(BASE + "Pdf38121.pdf")).addCategory(Intent.CATEGORY_DEFAULT), viewer);
		// The started intent has application/pdf as its type and no package, so the system chooses
		// among the installed viewers.
		final Intent started = click(0);
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(BASE + "Pdf38121.pdf", started.getDataString());
		assertEquals("application/pdf", started.getType());
		assertNull(started.getPackage());
	}

	@Test
	public void withoutViewerTriesAdobeThenPromptsToInstall() {
		// With checks off, the Adobe Reader fallback counts as started even though it is not
		// installed.
		assertEquals("com.adobe.reader", click(0).getPackage());
		shadowOf(activity.getApplication()).checkActivities(true);
		// One app handles all three store schemes, so each manufacturer's store URI can open.
		install("Store", "market", "amzn", "samsungapps");
		assertEquals("market://details?id=com.adobe.reader", storeOpenedByYes());
		// Build.MANUFACTURER is replaced by reflection and restored in finally, so later tests see
		// the real value.
		final String manufacturer = Build.MANUFACTURER;
		try {
			// The manufacturers Amazon and samsung are matched without regard to case, giving the
			// amzn and samsungapps URIs.
			ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
			assertEquals("amzn://apps/android?p=com.adobe.reader", storeOpenedByYes());
			ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "samsung");
			assertEquals("samsungapps://ProductDetail/com.adobe.reader", storeOpenedByYes());
		} finally {
			ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
		}
		// The negative button cancels the dialog, which fires its cancel listener, hides it and
		// opens nothing.
		final AlertDialog dialog = prompt();
		final boolean[] cancelled = {false};
		dialog.setOnCancelListener(d -> cancelled[0] = true);
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(cancelled[0]);
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void providerServesBundledPdfs() throws Exception {
		final ContentResolver resolver = activity.getContentResolver();
		// The six files Pdf38121 to Pdf38126 must each match its asset byte for byte, start with
		// %PDF and report application/pdf.
		for (int i = 1; i <= 6; i++) {
			final String name = "Pdf3812" + i + ".pdf";
			final Uri uri = Uri.parse(BASE + name);
			final byte[] bytes;
			try (InputStream in = resolver.openInputStream(uri)) {
				bytes = in.readAllBytes();
			}
			assertEquals("%PDF", new String(bytes, 0, 4, StandardCharsets.US_ASCII));
			assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets", name)), bytes);
			assertEquals("application/pdf", resolver.getType(uri));
		}
		// The query row gives the file name as both display name and _data, 25 as the size, and
		// image/jpeg as the mime type, which differs from what getType returns.
		try (Cursor cursor = resolver.query(Uri.parse(BASE + "Pdf38121.pdf"), null, null, null, null)) {
			assertEquals(1, cursor.getCount());
			assertTrue(cursor.moveToFirst());
			assertEquals("Pdf38121.pdf", cursor.getString(cursor.getColumnIndexOrThrow("_display_name")));
			assertEquals("image/jpeg", cursor.getString(cursor.getColumnIndexOrThrow("mime_type")));
			assertEquals("Pdf38121.pdf", cursor.getString(cursor.getColumnIndexOrThrow("_data")));
			assertEquals(25, cursor.getInt(cursor.getColumnIndexOrThrow("_size")));
		}
		// A missing asset raises FileNotFoundException with the unable_to_open_file string,
		// formatted with the URI, as its message.
		final Uri missing = Uri.parse(BASE + "Missing.pdf");
		try {
			resolver.openAssetFileDescriptor(missing, "r");
			fail();
		} catch (FileNotFoundException e) {
			assertEquals(activity.getString(R.string.unable_to_open_file, missing), e.getMessage());
		}
	}

	@Test
	public void storeLinksOpenMarket() {
		assertEquals("market://" + activity.getString(R.string.Market85467_sublink), click(6).getDataString());
		assertEquals("market://" + activity.getString(R.string.Market85468_sublink), click(7).getDataString());
		assertEquals("android?p=com.example", MarketLinks.extractAmazonId("details?id=com.example"));
		assertEquals("", MarketLinks.extractAmazonId("search?q=pdf"));
		assertEquals("", MarketLinks.resolveStoreLink(activity, "details?id=com.example"));
	}

	@Test
	public void storeLinksFallBackToWebThenToast() {
		// With checks on and no market app, entry 6 starts nothing and toasts
		// market_not_installed. Once a browser is installed, entries 6 and 7 fall back to the Play
		// Store web addresses under store/apps/ and store/ respectively, each followed by its
		// sublink.
		shadowOf(activity.getApplication()).checkActivities(true);
		assertNull(click(6));
		assertEquals(activity.getString(R.string.market_not_installed), ShadowToast.getTextOfLatestToast());
		install("Browser", "http");
		assertEquals("http://play.google.com/store/apps/" + activity.getString(R.string.Market85467_sublink),
				click(6).getDataString());
		assertEquals("http://play.google.com/store/" + activity.getString(R.string.Market85468_sublink),
				click(7).getDataString());
	}
}
