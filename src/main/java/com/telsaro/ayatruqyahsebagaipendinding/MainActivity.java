/*
 * Fills a ListActivity with fixed launcher rows, then appends one row per playlist track once the
 * playlist manager reports a loaded or expanded playlist. onCreate registers a receiver for
 * playlist and audio-cache broadcasts, then asks AudioCacheService to load the cache and the
 * playlist manager to load PLAYLIST_FILE. onDestroy unregisters and asks the cache service to
 * save. A position p at or above fixedEntries maps to tracks[p - fixedEntries], and that track's
 * file URI is sent to AudioCacheService.
 */
package com.telsaro.ayatruqyahsebagaipendinding;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The launcher: the six PDFs, the two store links and, once the playlist is loaded or expanded,
 * its tracks. A tap on a track downloads it into the audio cache, a long press deletes it.
 */
public class MainActivity extends ListActivity {
	/**
	 * The same private file name goes with both the LOAD and the EXPAND requests.
	 */
	static final String PLAYLIST_FILE = "com.telsaro.ayatruqyahsebagaipendinding_playlist.dat";

	/**
	 * entries backs the adapter. The first fixedEntries strings are launcher rows, and the rest
	 * are track titles in tracks order, so both lists must change together.
	 */
	private final List<String> entries = new ArrayList<String>();
	private final List<Track> tracks = new ArrayList<Track>();
	private ArrayAdapter<String> adapter;
	/**
	 * The number of rows in R.array.launcher_entries. onListItemClick hard-codes positions 0 to 7,
	 * so the array and that switch must agree.
	 */
	private int fixedEntries;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Actions are matched by suffix. PLAYLIST_NOT_LOADED does not end with
			// "broadcast.PLAYLIST_LOADED", so the branches cannot overlap.
			if (action.endsWith("PlaylistManager.broadcast.PLAYLIST_NOT_LOADED")) {
				// No usable playlist: start a new empty one and expand it with the bundled tracks.
				Audio107472_PlaylistManager.setCurrentPlaylist(
						new PlaylistExpander("Audio107472", getString(R.string.app_name)).build());
				startService(new Intent("com.telsaro.ayatruqyahsebagaipendinding.Audio107472.PlaylistManager.action.EXPAND",
						null, MainActivity.this, Audio107472_PlaylistManager.class)
						.putExtra("com.telsaro.ayatruqyahsebagaipendinding.PlaylistManager.extra.FILES_RES_ID", R.array.Audio107472_files)
						.putExtra("com.telsaro.ayatruqyahsebagaipendinding.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio107472_titles)
						.putExtra("com.telsaro.ayatruqyahsebagaipendinding.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio107472_descriptions)
						.putExtra("com.telsaro.ayatruqyahsebagaipendinding.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio107472_track_types)
						.putExtra("com.telsaro.ayatruqyahsebagaipendinding.PlaylistManager.extra.FILENAME", PLAYLIST_FILE)
						.putExtra("com.telsaro.ayatruqyahsebagaipendinding.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true));
			} else if (action.endsWith("PlaylistManager.broadcast.PLAYLIST_LOADED")
					|| action.endsWith("PlaylistManager.broadcast.PLAYLIST_EXPANDED")) {
				// Any other action in the filter is an AudioCache one: DOWNLOADED,
				// ALREADY_IN_CACHE or DELETED.
				showTracks(Audio107472_PlaylistManager.getCurrentPlaylist());
			} else {
				Toast.makeText(context, intent.getStringExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.TO_PATH"),
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		entries.addAll(Arrays.asList(getResources().getStringArray(R.array.launcher_entries)));
		// Recorded before any track is added; showTracks truncates back to this size.
		fixedEntries = entries.size();
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, entries);
		setListAdapter(adapter);
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Launcher rows return false, leaving the press unhandled. Track rows send DELETE
				// and consume it.
				return position >= fixedEntries && startCache("DELETE", position);
			}
		});

		final IntentFilter filter = new IntentFilter();
		filter.addAction("com.telsaro.ayatruqyahsebagaipendinding.Audio107472.PlaylistManager.broadcast.PLAYLIST_LOADED");
		filter.addAction("com.telsaro.ayatruqyahsebagaipendinding.Audio107472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction("com.telsaro.ayatruqyahsebagaipendinding.Audio107472.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		filter.addAction("com.telsaro.ayatruqyahsebagaipendinding.AudioCache.broadcast.DOWNLOADED");
		filter.addAction("com.telsaro.ayatruqyahsebagaipendinding.AudioCache.broadcast.ALREADY_IN_CACHE");
		filter.addAction("com.telsaro.ayatruqyahsebagaipendinding.AudioCache.broadcast.DELETED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// API 33 added the exported flag for runtime receivers. RECEIVER_NOT_EXPORTED limits
		// delivery to this app's own broadcasts.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}

		// The receiver is registered before these two requests so their replies are not missed.
		startService(new Intent("com.telsaro.ayatruqyahsebagaipendinding.AudioCache.action.LOAD_CACHE",
				null, this, AudioCacheService.class));
		startService(new Intent("com.telsaro.ayatruqyahsebagaipendinding.Audio107472.PlaylistManager.action.LOAD",
				null, this, Audio107472_PlaylistManager.class)
				.putExtra("com.telsaro.ayatruqyahsebagaipendinding.PlaylistManager.extra.FILENAME", PLAYLIST_FILE));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		switch (position) {
			case 0: new Pdf38121().runIntent(this); break;
			case 1: new Pdf38122().runIntent(this); break;
			case 2: new Pdf38123().runIntent(this); break;
			case 3: new Pdf38124().runIntent(this); break;
			case 4: new Pdf38125().runIntent(this); break;
			case 5: new Pdf38126().runIntent(this); break;
			case 6: new Market85467().runIntent(this); break;
			case 7: new Market85468().runIntent(this); break;
			// Positions 8 and up are treated as tracks, which relies on fixedEntries being 8.
			default: startCache("DOWNLOAD", position);
		}
	}

	@Override
	protected void onDestroy() {
		// The save request goes out after unregistering, so any reply it triggers is not handled
		// here.
		unregisterReceiver(receiver);
		startService(new Intent("com.telsaro.ayatruqyahsebagaipendinding.AudioCache.action.SAVE_CACHE",
				null, this, AudioCacheService.class));
		super.onDestroy();
	}

	/** Sends the AudioCache action for the track at this list position. */
	private boolean startCache(String action, int position) {
		startService(new Intent("com.telsaro.ayatruqyahsebagaipendinding.AudioCache.action." + action,
				null, this, AudioCacheService.class)
				.putExtra("com.telsaro.ayatruqyahsebagaipendinding.extra.FROM_URI", tracks.get(position - fixedEntries).file));
		return true;
	}

	private void showTracks(Playlist playlist) {
		// Drops only the track rows. A null playlist leaves just the launcher rows.
		entries.subList(fixedEntries, entries.size()).clear();
		tracks.clear();
		if (playlist != null) {
			tracks.addAll(playlist.getTracks());
			for (Track track : tracks) {
				entries.add(track.title);
			}
		}
		// The adapter wraps entries directly, so it only needs to be told that the list changed.
		adapter.notifyDataSetChanged();
	}
}
