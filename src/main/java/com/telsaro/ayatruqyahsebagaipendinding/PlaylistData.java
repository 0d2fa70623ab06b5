package com.telsaro.ayatruqyahsebagaipendinding;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist as it is saved to and loaded from a private file. state is written from the main
 * thread to cancel a load, hence volatile.
 */
final class PlaylistData {
	volatile TaskState state = TaskState.PENDING;
	/** When the playlist was saved, in milliseconds. */
	long timestamp;
	String id = "";
	String name = "";
	List<Track> tracks = new ArrayList<Track>();
	int currentIndex;
	long position;
	PlayOrder repeatMode = PlayOrder.SEQUENTIAL;

	PlaylistData() {
	}

	PlaylistData(Playlist playlist) {
		id = playlist.getId();
		name = playlist.getName();
		tracks = playlist.getTracks();
		currentIndex = playlist.getCurrentIndex();
		position = playlist.getPosition();
		repeatMode = playlist.getRepeatMode();
	}

	boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}

	void save(DataOutputStream dos) throws IOException {
		timestamp = System.currentTimeMillis();
		dos.writeLong(timestamp);
		dos.writeUTF(id);
		dos.writeUTF(name);
		dos.writeInt(currentIndex);
		dos.writeLong(position);
		dos.writeUTF(repeatMode.name());
		dos.writeInt(tracks.size());
		for (Track track : tracks) {
			dos.writeUTF(track.file);
			dos.writeUTF(track.title);
			dos.writeUTF(track.description);
			dos.writeUTF(track.type);
		}
	}

	/**
	 * Reads what save wrote. A missing file throws FileNotFoundException, a broken one IOException
	 * with state ERROR. A cancel stops the reading between tracks.
	 */
	void load(Context context, String filename) throws IOException {
		if (isCancelled()) {
			return;
		}
		state = TaskState.RUNNING;
		try (DataInputStream dis = new DataInputStream(new BufferedInputStream(
				context.openFileInput(filename)))) {
			timestamp = dis.readLong();
			id = dis.readUTF();
			name = dis.readUTF();
			currentIndex = dis.readInt();
			position = dis.readLong();
			try {
				repeatMode = PlayOrder.valueOf(dis.readUTF());
			} catch (IllegalArgumentException ex) {
				throw new IOException(ex);
			}
			final int count = dis.readInt();
			tracks = new ArrayList<Track>();
			for (int i = 0; i < count; i++) {
				if (isCancelled()) {
					return;
				}
				tracks.add(new Track(dis.readUTF(), dis.readUTF(), dis.readUTF(), dis.readUTF()));
			}
			if (!isCancelled()) {
				state = TaskState.DONE;
			}
		} catch (IOException ex) {
			if (!isCancelled()) {
				state = TaskState.ERROR;
			}
			throw ex;
		}
	}
}
