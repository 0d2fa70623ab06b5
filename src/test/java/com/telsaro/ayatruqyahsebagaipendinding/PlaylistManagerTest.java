/*
 * Tests Audio107472_PlaylistManager by calling onHandleIntent directly with LOAD, SAVE, EXPAND and
 * CANCEL intents, then reading the last broadcast, the current playlist and the files written. A
 * preferences listener records the stored status and three busy flags after each preferences
 * change, so tests can assert the full order of states. The write helper builds playlist files by
 * hand to produce stale, future-dated and truncated cases. Other tests cover parcelling, the
 * ordering of PlaylistItemWeight, the PlayOrder switch map, and the launcher's first run, which
 * loads and then expands the bundled tracks.
 */
package com.telsaro.ayatruqyahsebagaipendinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Parcel;
import android.widget.ListAdapter;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Prefix of the manager's actions and broadcasts; without its last dot it is also the name of
	 * the preferences file the listener watches.
	 */
	private static final String PM = "com.telsaro.ayatruqyahsebagaipendinding.Audio107472.PlaylistManager.";
	/**
	 * Extras use a different prefix from actions: PlaylistManager without Audio107472.
	 */
	private static final String X = "com.telsaro.ayatruqyahsebagaipendinding.PlaylistManager.extra.";
	private static final String FILE = MainActivity.PLAYLIST_FILE;

	/**
	 * The listener adds one snapshot per preferences change, in the form status():ELS.
	 */
	private final List<String> statuses = new ArrayList<String>();
	/** Held here, as preferences keep their listeners only weakly. */
	private final SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) -> statuses.add(status());
	private Application app;
	private Audio107472_PlaylistManager manager;

	@Before
	public void setUp() {
		// Clears the static current playlist so that a playlist set in one test does not carry
		// into the next.
		Audio107472_PlaylistManager.setCurrentPlaylist(null);
		app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences(PM.substring(0, PM.length() - 1), Context.MODE_PRIVATE)
				.registerOnSharedPreferenceChangeListener(listener);
		manager = Robolectric.buildService(Audio107472_PlaylistManager.class).create().get();
	}

	@Test
	public void savedPlaylistLoadsBack() {
		final Playlist saved = playlist();
		Audio107472_PlaylistManager.setCurrentPlaylist(saved);
		// SAVE writes the current playlist to FILE and broadcasts PLAYLIST_SAVED with that file
		// name.
		manager.onHandleIntent(action("SAVE").putExtra(X + "FILENAME", FILE));
		assertEquals(PM + "broadcast.PLAYLIST_SAVED", last().getAction());
		assertEquals(FILE, last().getStringExtra(X + "FILENAME"));
		assertTrue(app.getFileStreamPath(FILE).length() > 0);

		Audio107472_PlaylistManager.setCurrentPlaylist(null);
		statuses.clear();
		// LOAD reads the playlist back with only two preferences changes: LOADING with the L flag
		// set, then FRESH with no flags.
		manager.onHandleIntent(action("LOAD").putExtra(X + "FILENAME", FILE));
		assertEquals(PM + "broadcast.PLAYLIST_LOADED", last().getAction());
		assertSamePlaylist(saved, Audio107472_PlaylistManager.getCurrentPlaylist());
		assertEquals(Arrays.asList("LOADING:-L-", "FRESH:---"), statuses);
	}

	@Test
	public void loadFailuresAreReported() throws Exception {
		final long day = 86400000L;
		// A file saved two days ago counts as STALE under the default maximum age; with
		// MAX_AGE_MILLISECS set to 0 the same file loads.
		write("old", System.currentTimeMillis() - 2 * day);
		assertNotLoaded("old", "STALE");
		manager.onHandleIntent(action("LOAD").putExtra(X + "FILENAME", "old").putExtra(X + "MAX_AGE_MILLISECS", 0L));
		assertEquals(PM + "broadcast.PLAYLIST_LOADED", last().getAction());
		Audio107472_PlaylistManager.setCurrentPlaylist(null);
		// A timestamp one day in the future also counts as STALE.
		write("ahead", System.currentTimeMillis() + day);
		assertNotLoaded("ahead", "STALE");
		assertNotLoaded("missing", "NOT_FOUND");
		// Three zero bytes are shorter than the eight-byte timestamp, so reading fails with
		// ERROR_LOADING.
		try (OutputStream out = app.openFileOutput("broken", Context.MODE_PRIVATE)) {
			out.write(new byte[3]);
		}
		assertNotLoaded("broken", "ERROR_LOADING");

		// An empty file name gives the ERROR broadcast, not PLAYLIST_NOT_LOADED, and leaves no
		// current playlist.
		manager.onHandleIntent(action("LOAD").putExtra(X + "FILENAME", ""));
		assertEquals(PM + "broadcast.ERROR", last().getAction());
		assertEquals("ERROR_LOADING", last().getStringExtra(X + "STATUS"));
		assertNull(Audio107472_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void cancelStopsLoading() throws Exception {
		write(FILE, System.currentTimeMillis());
		// A CANCEL sent through onStartCommand beforehand makes the next LOAD end as
		// CANCELLED_LOADING.
		manager.onStartCommand(action("CANCEL"), 0, 1);
		manager.onHandleIntent(action("LOAD").putExtra(X + "FILENAME", FILE));
		assertEquals(PM + "broadcast.ERROR", last().getAction());
		assertEquals("CANCELLED_LOADING", last().getStringExtra(X + "STATUS"));
		assertNull(Audio107472_PlaylistManager.getCurrentPlaylist());

		// PlaylistData.load on a data object already in the CANCELLED state leaves the timestamp
		// and id at their initial values.
		final PlaylistData data = new PlaylistData();
		data.state = TaskState.CANCELLED;
		data.load(app, FILE);
		assertTrue(data.isCancelled());
		assertEquals(0L, data.timestamp);
		assertEquals("", data.id);
	}

	@Test
	public void expandAppendsTheArrayTracksAndSaves() {
		Audio107472_PlaylistManager.setCurrentPlaylist(playlist());
		// Appends the tracks from the four resource arrays to a two-track playlist, then saves
		// because SAVE_AFTER_EXPANDING is true.
		manager.onHandleIntent(expand().putExtra(X + "FILENAME", FILE).putExtra(X + "SAVE_AFTER_EXPANDING", true));

		final List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Exactly two broadcasts: EXPANDED carrying the playlist id, then SAVED.
		assertEquals(2, sent.size());
		assertEquals(PM + "broadcast.PLAYLIST_EXPANDED", sent.get(0).getAction());
		assertEquals("pl", sent.get(0).getStringExtra(X + "PLAYLIST_ID"));
		assertEquals(PM + "broadcast.PLAYLIST_SAVED", sent.get(1).getAction());
		// All three flags are set while expanding; only the saving flag is set while saving.
		assertEquals(Arrays.asList("EXPANDING:ELS", "EXPANDED:---", "SAVING:--S", "SAVED:---"), statuses);

		final Playlist expanded = Audio107472_PlaylistManager.getCurrentPlaylist();
		// The two array tracks go after the existing ones; id, name, index, position and order
		// stay unchanged.
		final List<Track> tracks = new ArrayList<Track>(playlist().getTracks());
		tracks.add(new Track("https://example.com/audio/track1.mp3", "Track 1", "First track", "DOWNLOAD_AND_PLAY"));
		tracks.add(new Track("https://example.com/audio/track2.mp3", "Track 2", "Second track", "DOWNLOAD_AND_PLAY"));
		assertSamePlaylist(new Playlist("pl", "My list", tracks, 1, 4321L, PlayOrder.RANDOM), expanded);
		assertTrue(app.getFileStreamPath(FILE).length() > 0);
	}

	@Test
	public void nothingCurrentFailsSaveAndExpand() {
		// With no current playlist, SAVE fails as ERROR_SAVING and writes no file, and EXPAND
		// fails as ERROR_EXPANDING, which getStoredStatus also reports.
		manager.onHandleIntent(action("SAVE").putExtra(X + "FILENAME", FILE));
		assertEquals(PM + "broadcast.ERROR", last().getAction());
		assertEquals("ERROR_SAVING", last().getStringExtra(X + "STATUS"));
		assertFalse(app.getFileStreamPath(FILE).exists());

		manager.onHandleIntent(expand());
		assertEquals(PM + "broadcast.ERROR", last().getAction());
		assertEquals("ERROR_EXPANDING", last().getStringExtra(X + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio107472_PlaylistManager.getStoredStatus(app));
	}

	@Test
	public void launcherFirstRunListsTheBundledTracks() {
		final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// Handling the activity's LOAD finds no file. Idling delivers the resulting not-loaded
		// broadcast, which makes the activity start EXPAND, handled next.
		manager.onHandleIntent(nextStarted("action.LOAD"));
		shadowOf(Looper.getMainLooper()).idle();
		manager.onHandleIntent(nextStarted("action.EXPAND"));
		shadowOf(Looper.getMainLooper()).idle();

		final ListAdapter adapter = activity.getListView().getAdapter();
		// Eight fixed entries plus the two bundled tracks; the expansion also saved the playlist
		// file.
		assertEquals(8 + 2, adapter.getCount());
		assertEquals("Track 1", adapter.getItem(8));
		assertEquals("Track 2", adapter.getItem(9));
		assertTrue(app.getFileStreamPath(FILE).length() > 0);
	}

	@Test
	public void parcelledPlaylistComesBackEqual() {
		final Parcel parcel = Parcel.obtain();
		playlist().writeToParcel(parcel, 0);
		// Rewinds to the start so the creator reads what was just written; the parcel is recycled
		// afterwards.
		parcel.setDataPosition(0);
		assertSamePlaylist(playlist(), Playlist.CREATOR.createFromParcel(parcel));
		parcel.recycle();
	}

	@Test
	public void itemWeightsSortHeaviestFirst() {
		final List<PlaylistItemWeight> items = new ArrayList<PlaylistItemWeight>();
		for (float weight : new float[] {0.5f, 2f, 0.1f, 1f}) {
			items.add(weight(weight));
		}
		// Sorting puts the largest weight first.
		Collections.sort(items);
		assertEquals(Arrays.asList(weight(2f), weight(1f), weight(0.5f), weight(0.1f)), items);
		assertEquals(weight(1f).hashCode(), weight(1f).hashCode());
		assertNotEquals(weight(1f), weight(0.5f));
		// toString shows the weight's exact binary value, so 0.1f prints as
		// 0.100000001490116119384765625.
		assertTrue(weight(0.1f).toString().endsWith("; weight:0.100000001490116119384765625]"));
	}

	@Test
	public void playOrderSwitchMapNumbersTheOrders() {
		// CASE_BY_ORDINAL maps each PlayOrder ordinal to a case number: RANDOM 1, SEQUENTIAL 2,
		// SHUFFLE 3.
		final int[] map = PlayOrderSwitchMap.CASE_BY_ORDINAL;
		assertEquals(1, map[PlayOrder.RANDOM.ordinal()]);
		assertEquals(2, map[PlayOrder.SEQUENTIAL.ordinal()]);
		assertEquals(3, map[PlayOrder.SHUFFLE.ordinal()]);
	}

	private static Playlist playlist() {
		// Two tracks, current index 1, position 4321, RANDOM order.
		return new PlaylistExpander("pl", "My list")
				.setTracks(Arrays.asList(new Track("a.mp3", "A", "Track a", "STREAM"),
						new Track("b.mp3", "B", "Track b", "DOWNLOAD_AND_PLAY")))
				.set(1).set(4321L).set(PlayOrder.RANDOM).build();
	}

	private static void assertSamePlaylist(Playlist expected, Playlist actual) {
		// Compares field by field, and each track by its four strings, because Track defines no
		// equals.
		assertEquals(expected.getId(), actual.getId());
		assertEquals(expected.getName(), actual.getName());
		assertEquals(expected.getCurrentIndex(), actual.getCurrentIndex());
		assertEquals(expected.getPosition(), actual.getPosition());
		assertEquals(expected.getRepeatMode(), actual.getRepeatMode());
		assertEquals(expected.getTracks().size(), actual.getTracks().size());
		for (int i = 0; i < expected.getTracks().size(); i++) {
			final Track e = expected.getTracks().get(i);
			final Track a = actual.getTracks().get(i);
			assertEquals(Arrays.asList(e.file, e.title, e.description, e.type),
					Arrays.asList(a.file, a.title, a.description, a.type));
		}
	}

	private String status() {
		// Gives, for example, EXPANDING:ELS: the stored status, then E, L and S for expanding,
		// loading or expanding, and saving or expanding, with a dash for each flag that is off.
		return Audio107472_PlaylistManager.getStoredStatus(app) + ":"
				+ (Audio107472_PlaylistManager.isExpanding(app) ? "E" : "-")
				+ (Audio107472_PlaylistManager.isLoadingOrExpanding(app) ? "L" : "-")
				+ (Audio107472_PlaylistManager.isSavingOrExpanding(app) ? "S" : "-");
	}

	private static PlaylistItemWeight weight(float weight) {
		// Each item's activity name includes its weight; the weight field is set after
		// construction.
		final ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "p";
		info.activityInfo.name = "p.A" + weight;
		final PlaylistItemWeight item = new PlaylistItemWeight(new ResolveInfoModel(), info);
		item.weight = weight;
		return item;
	}

	private Intent action(String name) {
		return new Intent(PM + "action." + name, null, app, Audio107472_PlaylistManager.class);
	}

	private Intent expand() {
		return action("EXPAND").putExtra(X + "FILES_RES_ID", R.array.Audio107472_files)
				.putExtra(X + "TITLES_RES_ID", R.array.Audio107472_titles)
				.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio107472_descriptions)
				.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio107472_track_types);
	}

	private Intent nextStarted(String suffix) {
		Intent intent;
		// Skips started services until one has an action ending in suffix; if the queue runs out,
		// intent is null and the loop throws.
		do {
			intent = shadowOf(app).getNextStartedService();
		} while (!intent.getAction().endsWith(suffix));
		return intent;
	}

	private Intent last() {
		final List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The most recent broadcast; fails if none was sent.
		return sent.get(sent.size() - 1);
	}

	private void assertNotLoaded(String file, String status) {
		// Each not-loaded case broadcasts PLAYLIST_NOT_LOADED with the reason in STATUS and the
		// file name echoed back.
		manager.onHandleIntent(action("LOAD").putExtra(X + "FILENAME", file));
		assertEquals(PM + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
		assertEquals(status, last().getStringExtra(X + "STATUS"));
		assertEquals(file, last().getStringExtra(X + "FILENAME"));
	}

	/** Writes a one-track playlist file in PlaylistData.save's format, saved at the given time. */
	private void write(String file, long timestamp) throws Exception {
		// Field order: timestamp, id, name, current index, position, play order name, track count,
		// then four strings per track.
		try (DataOutputStream dos = new DataOutputStream(app.openFileOutput(file, Context.MODE_PRIVATE))) {
			dos.writeLong(timestamp);
			dos.writeUTF("pl");
			dos.writeUTF("My list");
			dos.writeInt(0);
			dos.writeLong(0L);
			dos.writeUTF("SEQUENTIAL");
			dos.writeInt(1);
			for (String field : new String[] {"a.mp3", "A", "Track a", "STREAM"}) {
				dos.writeUTF(field);
			}
		}
	}
}
