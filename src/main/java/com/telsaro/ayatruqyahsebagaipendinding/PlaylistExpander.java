package com.telsaro.ayatruqyahsebagaipendinding;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a new playlist from an existing one's content and tracks added after it. cancel() may be
 * called from another thread, hence the volatile state.
 */
final class PlaylistExpander {
	private final String id;
	private final String name;
	private final List<Track> tracks = new ArrayList<Track>();
	private int currentIndex;
	private long position;
	private PlayOrder repeatMode = PlayOrder.SEQUENTIAL;
	private volatile TaskState state = TaskState.PENDING;

	PlaylistExpander(String id, String name) {
		this.id = id;
		this.name = name;
	}

	boolean isPending() {
		return state == TaskState.PENDING;
	}

	boolean isRunning() {
		return state == TaskState.RUNNING;
	}

	boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}

	void cancel() {
		state = TaskState.CANCELLED;
	}

	PlaylistExpander setTracks(List<Track> tracks) {
		this.tracks.clear();
		this.tracks.addAll(tracks);
		return this;
	}

	PlaylistExpander set(int currentIndex) {
		this.currentIndex = currentIndex;
		return this;
	}

	PlaylistExpander set(long position) {
		this.position = position;
		return this;
	}

	PlaylistExpander set(PlayOrder repeatMode) {
		this.repeatMode = repeatMode;
		return this;
	}

	/**
	 * Appends one track per file, after the existing ones. A cancel stops the adding.
	 */
	PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
			String[] trackTypes) {
		if (isPending()) {
			state = TaskState.RUNNING;
		}
		for (int i = 0; i < files.length && !isCancelled(); i++) {
			tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
		}
		return this;
	}

	/**
	 * The new playlist; null once cancelled.
	 */
	Playlist build() {
		if (isCancelled()) {
			return null;
		}
		state = TaskState.DONE;
		return new Playlist(id, name, tracks, currentIndex, position, repeatMode);
	}
}
