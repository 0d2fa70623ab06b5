/*
 * Checks MainActivity under Robolectric. At start it lists eight fixed entries, then starts the
 * cache load and the playlist load in that order. Its first entry opens a bundled PDF through the
 * content provider. The second test drives the activity with playlist and cache broadcasts and
 * reads back the services and toasts they cause, ending with the cache save that teardown
 * triggers.
 */
package com.telsaro.ayatruqyahsebagaipendinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String PREFIX = "com.telsaro.ayatruqyahsebagaipendinding.";

	@Test
	public void opensWithItsEntriesAndLoadsCacheAndPlaylist() {
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView list = activity.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Prints each entry to the test output for inspection; no assertion depends on it.
			System.out.println("launcher entry " + i + ": " + list.getAdapter().getItem(i));
		}
		// Eight entries come before any playlist tracks.
		assertEquals(8, list.getAdapter().getCount());
		final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		// The order matters: the cache load is the first service started, and the playlist load
		// naming PLAYLIST_FILE is the second.
		assertEquals(PREFIX + "AudioCache.action.LOAD_CACHE", application.getNextStartedService().getAction());
		final Intent load = application.getNextStartedService();
		assertEquals(PREFIX + "Audio107472.PlaylistManager.action.LOAD", load.getAction());
		assertEquals(MainActivity.PLAYLIST_FILE, load.getStringExtra(PREFIX + "PlaylistManager.extra.FILENAME"));

		list.performItemClick(null, 0, 0);
		final Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("content://" + PREFIX + "provider.PDFAssetProvider/Pdf38121.pdf", viewer.getData().toString());
	}

	@Test
	public void notLoadedPlaylistIsExpandedAndItsTracksUseTheCache() {
		final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity activity = controller.get();
		final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		// Drops the services started during setup, so the next intent read is the one the
		// broadcast causes.
		application.clearStartedServices();

		// PLAYLIST_NOT_LOADED makes the activity start EXPAND with the four Audio107472 resource
		// arrays and a request to save afterwards; the current playlist still has no tracks.
		activity.sendBroadcast(new Intent(PREFIX + "Audio107472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"));
		shadowOf(Looper.getMainLooper()).idle();
		final Intent expand = application.getNextStartedService();
		assertEquals(PREFIX + "Audio107472.PlaylistManager.action.EXPAND", expand.getAction());
		assertEquals(R.array.Audio107472_files, expand.getIntExtra(PREFIX + "PlaylistManager.extra.FILES_RES_ID", 0));
		assertEquals(R.array.Audio107472_titles, expand.getIntExtra(PREFIX + "PlaylistManager.extra.TITLES_RES_ID", 0));
		assertEquals(R.array.Audio107472_descriptions, expand.getIntExtra(PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0));
		assertEquals(R.array.Audio107472_track_types, expand.getIntExtra(PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID", 0));
		assertTrue(expand.getBooleanExtra(PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
		assertTrue(Audio107472_PlaylistManager.getCurrentPlaylist().getTracks().isEmpty());

		// Sets a one-track playlist directly. PLAYLIST_EXPANDED then makes the list show its title
		// after the eight fixed entries, at position 8.
		Audio107472_PlaylistManager.setCurrentPlaylist(new PlaylistExpander("id", "name")
				.addTracks(new String[] {"http://127.0.0.1/a.mp3"}, new String[] {"A"}, new String[] {"d"}, new String[] {"t"})
				.build());
		activity.sendBroadcast(new Intent(PREFIX + "Audio107472.PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
		shadowOf(Looper.getMainLooper()).idle();
		final ListView list = activity.getListView();
		assertEquals("A", list.getAdapter().getItem(8));

		// Tapping a track starts DOWNLOAD for its file URI. A long press starts DELETE and returns
		// true, which consumes the event.
		list.performItemClick(null, 8, 8);
		Intent started = application.getNextStartedService();
		assertEquals(PREFIX + "AudioCache.action.DOWNLOAD", started.getAction());
		assertEquals("http://127.0.0.1/a.mp3", started.getStringExtra(PREFIX + "extra.FROM_URI"));
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 8, 8));
		assertEquals(PREFIX + "AudioCache.action.DELETE", application.getNextStartedService().getAction());

		// A DOWNLOADED broadcast shows its TO_PATH in a toast.
		activity.sendBroadcast(new Intent(PREFIX + "AudioCache.broadcast.DOWNLOADED").putExtra(PREFIX + "extra.TO_PATH", "/music/a.mp3"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("/music/a.mp3", ShadowToast.getTextOfLatestToast());

		// Pausing, stopping and destroying the activity starts SAVE_CACHE.
		controller.pause().stop().destroy();
		assertEquals(PREFIX + "AudioCache.action.SAVE_CACHE", application.getNextStartedService().getAction());
	}
}
