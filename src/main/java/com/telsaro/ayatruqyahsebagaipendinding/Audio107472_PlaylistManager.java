/*
 * A background service that runs queued intents one at a time to load a playlist from an
 * app-private file, extend the current playlist with tracks from string-array resources, or save
 * it back to a file. Each outcome is reported by broadcast. Each step records a status in the
 * volatile field and in private shared preferences under "STATUS", so the static query helpers can
 * check progress from other components. A successfully loaded or expanded playlist goes into a
 * static field that EXPAND and SAVE later read. A CANCEL intent is caught on the main thread in
 * onStartCommand and sets flags that the worker thread checks after loading and before and after
 * expanding.
 */
package com.telsaro.ayatruqyahsebagaipendinding;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio107472_PlaylistManager extends IntentService {
	/**
	 * Data object of the latest load or save, kept so onDestroy and a CANCEL on the main thread
	 * can mark its state CANCELLED while the worker thread uses it.
	 */
	private volatile PlaylistData playlistData;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent and not cleared by the code shown, so every later LOAD or EXPAND
	 * handled by this instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus; the error and not-loaded broadcasts read it to
	 * tell receivers why an action failed.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance; replaced after a successful load or expand
	 * and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	public Audio107472_PlaylistManager() {
		super("Audio107472_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a Playlist only when the read was not cancelled, did not end in ERROR and is fresh;
	 * otherwise returns null after recording STALE, NOT_FOUND or ERROR_LOADING. A cancelled load
	 * sets no status here. For example, with a one-day limit of 86,400,000 ms and a file stamped
	 * 90,000,000 ms before now, age exceeds the limit and the result is STALE.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeInMillisec) {
		Playlist result = null;
		playlistData = new PlaylistData();

		if (playlistData != null) {
			try {
				// Taken before reading, so time spent loading is not counted toward the age.
				long now = System.currentTimeMillis();
				playlistData.load(this, filename);

				final boolean cancelled = playlistData.isCancelled();

				if (!cancelled
						&& playlistData.state != TaskState.ERROR) {
					// Determine whether the playlist is stale
					final long age = now - playlistData.timestamp;

					// A limit of zero or less turns the age check off; a negative age, from a
					// timestamp later than now, is treated as stale.
					if (maxAgeInMillisec > 0 && ((age < 0)
							|| (age > maxAgeInMillisec))) {
						setStatus(PlaylistStatus.STALE);
					}

					else {
						result = new Playlist(playlistData, this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (!cancelled) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
	 * if the stored text matches no enum name.
	 */
	static PlaylistStatus getStoredStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context
				.getSharedPreferences(
						"com.telsaro.ayatruqyahsebagaipendinding."
								+ "Audio107472." + "PlaylistManager",
						Context.MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString(
						"STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist to an app-private file, replacing any earlier one, then sets SAVED and
	 * broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null or empty filename, or
	 * an IOException leads to ERROR_SAVING and an error broadcast instead.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist != null) && (filename != null) && (!("".equals(filename)))) {
			setStatus(PlaylistStatus.SAVING);
			playlistData = new PlaylistData(playlist);

			try {
				if (playlistData != null) {
					playlistData.state = TaskState.RUNNING;
					DataOutputStream dos = null;

					try {
						/*
						 * Open for output, overwriting any existing file
						 */
						dos = new DataOutputStream(new BufferedOutputStream(
								openFileOutput(filename, Context.MODE_PRIVATE)));
						playlistData.save(dos);
						playlistData.state = TaskState.DONE;
					} catch (final IOException ex) {
						playlistData.state = TaskState.ERROR;
						// Rethrown so that, after the finally block closes the stream, the outer
						// catch skips the success steps and reaches the ERROR_SAVING path.
						throw ex;
					} finally {
						if (dos != null) {
							// The flush is tried first and the close runs in a nested finally, so
							// the file is closed even when flushing fails.
							try {
								dos.flush();
							} finally {
								dos.close();
							}
						}
					}
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction("com.telsaro.ayatruqyahsebagaipendinding."
							+ "Audio107472."
							+ "PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(
							"com.telsaro.ayatruqyahsebagaipendinding."
							+ "PlaylistManager.extra."
							+ "FILENAME", filename);
					sendBroadcast(intent);
				}
				// Leaves early so the error status and broadcast below run only for rejected
				// arguments or a failed write.
				return;
			} catch (final IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Uses commit, which writes synchronously, so once this returns the static query helpers in
	 * other components see the new status.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		/*
		 * Report the status
		 */
		final SharedPreferences prefs = getSharedPreferences("com.telsaro.ayatruqyahsebagaipendinding."
				+ "Audio107472." + "PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name so receivers can tell which failure happened; the filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename,
			final String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.telsaro.ayatruqyahsebagaipendinding."
				+ "Audio107472."
				+ "PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.telsaro.ayatruqyahsebagaipendinding."
				+ "PlaylistManager.extra."
				+ "STATUS", status.name());

		if (filename != null) {
			intent.putExtra(
					"com.telsaro.ayatruqyahsebagaipendinding."
							+ "PlaylistManager.extra."
							+ "FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra(
					"com.telsaro.ayatruqyahsebagaipendinding."
							+ "PlaylistManager.extra."
							+ "PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	/**
	 * These helpers read only the persisted status, so they need no reference to a running service
	 * and still return the last value after the service stops.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return (getStoredStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStoredStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStoredStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Marks a pending or running load as cancelled but leaves the data alone while saving, so a
	 * file write is not cut off; a pending or running expansion is always cancelled.
	 */
	@Override
	public void onDestroy() {
		/*
		 * Cancel any task that is currently running
		 */
		if ((status != PlaylistStatus.SAVING)
				&& (playlistData != null)
				&& ((playlistData.state == TaskState.PENDING)
						|| ((playlistData.state == TaskState.RUNNING)))) {
			playlistData.state = TaskState.CANCELLED;
		}
		if ((playlistExpander != null)
				&& ((playlistExpander.isPending()) || (playlistExpander.isRunning()))) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (("com.telsaro.ayatruqyahsebagaipendinding."
					+ "Audio107472."
					+ "PlaylistManager.action"
					+ ".LOAD").equals(action)) {
				// Set before reading the file so isLoadingOrExpanding reports true while the load
				// runs.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent
						.getStringExtra(
								"com.telsaro.ayatruqyahsebagaipendinding."
										+ "PlaylistManager.extra."
										+ "FILENAME");

				// Defaults to one day when the intent carries no maximum age.
				final long maxAgeInMillisec = intent.getLongExtra(
						"com.telsaro.ayatruqyahsebagaipendinding."
								+ "PlaylistManager.extra."
								+ "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if ((filename != null) && (!("".equals(filename)))) {
					final Playlist playlist = loadPlaylist(filename,
							maxAgeInMillisec);

					// Checked after loading returns, so a cancel that arrives during the read
					// discards the result, even a fresh one.
					if (cancelled
							|| (playlistData != null && playlistData.isCancelled())
							|| (playlistExpander != null && playlistExpander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}

					else {
						if (playlist != null) {
							/*
							 * Load succeeded, the playlist is now in memory.
							 */
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction("com.telsaro.ayatruqyahsebagaipendinding."
												+ "Audio107472."
												+ "PlaylistManager.broadcast"
												+ ".PLAYLIST_LOADED");
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so receivers calling
								// getCurrentPlaylist get the new playlist.
								currentPlaylist = playlist;
								broadcastIntent
										.putExtra(
												"com.telsaro.ayatruqyahsebagaipendinding."
												+ "PlaylistManager.extra."
												+ "FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						}

                        else {
                            /*
                             * No playlist was loaded (missing, stale or unreadable file).
                             */
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction("com.telsaro.ayatruqyahsebagaipendinding."
                                            + "Audio107472."
                                            + "PlaylistManager.broadcast"
                                            + ".PLAYLIST_NOT_LOADED");
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the status is whatever loadPlaylist recorded: STALE, NOT_FOUND
                            // or ERROR_LOADING.
                            broadcastIntent
                                    .putExtra(
                                            "com.telsaro.ayatruqyahsebagaipendinding."
                                            + "PlaylistManager.extra."
                                            + "STATUS", status.name());
                            broadcastIntent
                                    .putExtra(
                                            "com.telsaro.ayatruqyahsebagaipendinding."
                                            + "PlaylistManager.extra."
                                            + "FILENAME", filename);

                            sendBroadcast(broadcastIntent);
                        }
					}
				}

				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}

			else if (("com.telsaro.ayatruqyahsebagaipendinding."
					+ "Audio107472."
					+ "PlaylistManager.action.EXPAND")
					.equals(action)) {
				// EXPAND needs a current playlist from an earlier load or expand; without one it
				// fails with ERROR_EXPANDING and no id.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist inputPlaylist = currentPlaylist;

				if (inputPlaylist != null) {
					final String inputPlaylistId = inputPlaylist.getId();
					// Each resource id defaults to 0 when its extra is absent.
					final int filesResId = intent
							.getIntExtra(
									"com.telsaro.ayatruqyahsebagaipendinding."
											+ "PlaylistManager."
											+ "extra.FILES_RES_ID", 0);
					final int titlesResId = intent
							.getIntExtra(
									"com.telsaro.ayatruqyahsebagaipendinding."
											+ "PlaylistManager."
											+ "extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent
							.getIntExtra(
									"com.telsaro.ayatruqyahsebagaipendinding."
											+ "PlaylistManager."
											+ "extra.DESCRIPTIONS_RES_ID",
									0);
					final int trackTypesResId = intent
							.getIntExtra(
									"com.telsaro.ayatruqyahsebagaipendinding."
											+ "PlaylistManager."
											+ "extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent
							.getStringExtra(
                                    "com.telsaro.ayatruqyahsebagaipendinding."
                                            + "PlaylistManager.extra."
                                            + "FILENAME");
					// An empty filename turns saving off even when the flag is set.
					final boolean saveAfterExpanding = (!"".equals(filename))
							&& (intent
									.getBooleanExtra(
											"com.telsaro.ayatruqyahsebagaipendinding."
													+ "PlaylistManager.extra."
													+ "SAVE_AFTER_EXPANDING", false));
					Playlist outputPlaylist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.getId());
					}

					else if (inputPlaylist != null) {
						final Resources resources = getResources();

						if (resources != null) {
							/*
							 * Expand the playlist
							 */
							playlistExpander = new PlaylistExpander(
									inputPlaylist.getId(), inputPlaylist.getName());

							if (playlistExpander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);

								// Copies the existing tracks, current index, position and repeat
								// mode, then adds the tracks described by the four resource arrays
								// before building the new playlist.
								outputPlaylist = playlistExpander
										.setTracks(inputPlaylist.getTracks())
										.set(inputPlaylist.getCurrentIndex())
										.set(inputPlaylist.getPosition())
										.set(inputPlaylist.getRepeatMode())
										.addTracks(files, titles, descriptions,
												trackTypes).build();
							}
						}
					}

					// Checked before the success case, so a cancel during expansion is reported as
					// CANCELLED_EXPANDING even if build returned a playlist.
					if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylistId);
					}

					else if (outputPlaylist != null) {
						/*
						 * Expanding the current playlist succeeded
						 */
						setStatus(PlaylistStatus.EXPANDED);

						if (outputPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.telsaro.ayatruqyahsebagaipendinding."
											+ "Audio107472."
											+ "PlaylistManager.broadcast"
											+ ".PLAYLIST_EXPANDED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers see the expanded
							// playlist.
							currentPlaylist = outputPlaylist;

							broadcastIntent
									.putExtra(
											"com.telsaro.ayatruqyahsebagaipendinding."
											+ "PlaylistManager.extra."
											+ "PLAYLIST_ID",
											outputPlaylist.getId());
							sendBroadcast(broadcastIntent);
						}

						// Runs after the EXPANDED broadcast; savePlaylist then sets its own
						// status, so the stored value ends as SAVED or ERROR_SAVING, not EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(outputPlaylist, filename);
						}
					}

					else {
						/*
						 * Expanding the current playlist failed
						 */
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, inputPlaylistId);
					}
				}

				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			else if (("com.telsaro.ayatruqyahsebagaipendinding."
					+ "Audio107472."
					+ "PlaylistManager.action.SAVE")
					.equals(action)) {
				// Set here as well because savePlaylist sets SAVING only when its arguments pass
				// its checks.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(
						currentPlaylist,
						intent.getStringExtra("com.telsaro.ayatruqyahsebagaipendinding."
								+ "PlaylistManager.extra.FILENAME"));
			}

			else if (("com.telsaro.ayatruqyahsebagaipendinding."
					+ "Audio107472." + "PlaylistManager" + ".action.CANCEL")
					.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while another
     * intent is still running on the worker thread. Every intent, CANCEL included, is still passed
     * to the superclass for queueing.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if ((intent != null) &&
                ("com.telsaro.ayatruqyahsebagaipendinding."
                + "Audio107472."
                + "PlaylistManager.action."
                        + "CANCEL").equals(intent.getAction())) {
                    cancelled = true;

                    if (playlistData != null) {
                        playlistData.state = TaskState.CANCELLED;
                    }
                    if (playlistExpander != null) {
                        playlistExpander.cancel();
                    }
                    stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
