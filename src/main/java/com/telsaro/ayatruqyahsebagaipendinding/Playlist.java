/*
 * Immutable playlist state: an id, a name, the tracks, the current track index, a playback
 * position and a play order. It is built from raw values, from a PlaylistData read from file, or
 * from a Parcel through the Playlist(Parcel) constructor. Tracks are copied into an unmodifiable
 * list, so later changes to the source list never reach it.
 */
package com.telsaro.ayatruqyahsebagaipendinding;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Playlist implements Parcelable {
	@SuppressWarnings("unchecked")
	public static final Parcelable.Creator<Playlist> CREATOR = new PlaylistCreator();

	private final String id;
	private final String name;
	private final List<Track> tracks;
	private final int currentIndex;
	private final long position;
	private final PlayOrder repeatMode;

	Playlist(String id, String name, List<Track> tracks, int currentIndex, long position,
			PlayOrder repeatMode) {
		this.id = id;
		this.name = name;
		// Copying before wrapping means a caller such as PlaylistExpander can keep changing its
		// own list afterwards.
		this.tracks = Collections.unmodifiableList(new ArrayList<Track>(tracks));
		this.currentIndex = currentIndex;
		this.position = position;
		this.repeatMode = repeatMode;
	}

	Playlist(PlaylistData data, Context context) {
		this(data.id, data.name, data.tracks, data.currentIndex, data.position, data.repeatMode);
	}

	/**
	 * Reads in the order writeToParcel writes.
	 */
	Playlist(Parcel parcel) {
		id = parcel.readString();
		name = parcel.readString();
		final int count = parcel.readInt();
		// The list is sized from count. Each track reads four strings: file, title, description,
		// type.
		final List<Track> list = new ArrayList<Track>(count);
		for (int i = 0; i < count; i++) {
			list.add(new Track(parcel.readString(), parcel.readString(), parcel.readString(),
					parcel.readString()));
		}
		tracks = Collections.unmodifiableList(list);
		currentIndex = parcel.readInt();
		position = parcel.readLong();
		// An unknown name throws IllegalArgumentException.
		repeatMode = PlayOrder.valueOf(parcel.readString());
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(id);
		parcel.writeString(name);
		// The track count goes first so the Parcel constructor knows how many groups of four
		// strings to read.
		parcel.writeInt(tracks.size());
		for (Track track : tracks) {
			parcel.writeString(track.file);
			parcel.writeString(track.title);
			parcel.writeString(track.description);
			parcel.writeString(track.type);
		}
		parcel.writeInt(currentIndex);
		parcel.writeLong(position);
		// The play order travels as its enum name and is rebuilt with PlayOrder.valueOf.
		parcel.writeString(repeatMode.name());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	String getId() {
		return id;
	}

	String getName() {
		return name;
	}

	List<Track> getTracks() {
		return tracks;
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	long getPosition() {
		return position;
	}

	PlayOrder getRepeatMode() {
		return repeatMode;
	}
}
