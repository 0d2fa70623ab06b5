/*
 * Keeps the audio cache in memory as an insertion-ordered map from source URI to CacheItem. It
 * copies the map in two formats: a Parcel for Intents, and a DataOutputStream/DataInputStream file
 * used by AudioCacheSaver and AudioCacheLoader. Setters go through item(), which creates entries
 * on demand. Getters go through getItem(), which hands back a throwaway empty item and leaves the
 * map unchanged. Only setStatus notifies the listener.
 */
package com.telsaro.ayatruqyahsebagaipendinding;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * An AudioCache held in a map from URI to CacheItem. Unknown URIs answer NONE, "" and false. The
 * listener is not parcelled or saved.
 */
public final class AudioCacheMap implements AudioCache, Parcelable {
	/**
	 * A shared instance that starts with no entries.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Fields are read in the order writeToParcel writes them: key, path, flag as an int, position,
	 * status name. item() returns an existing entry, so a repeated key overwrites the earlier
	 * fields.
	 */
	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel parcel) {
			final AudioCacheMap map = new AudioCacheMap();
			final int count = parcel.readInt();
			for (int i = 0; i < count; i++) {
				final CacheItem item = map.item(parcel.readString());
				item.path = parcel.readString();
				item.flag = parcel.readInt() != 0;
				item.position = parcel.readInt();
				item.status = DownloadStatus.valueOf(parcel.readString());
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};

	/**
	 * LinkedHashMap keeps insertion order, so the parcel and the file both list entries in the
	 * order URIs were first added.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private CacheListener listener;

	public AudioCacheMap() {
	}

	/** The entry for the URI, made when there is none. */
	private CacheItem item(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = CacheItem.empty();
			items.put(fromUri, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(String fromUri) {
		final CacheItem item = items.get(fromUri);
		// Unknown URIs get a new empty item on each call, so writing to it changes nothing in the
		// map.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public void setPositionAndStatus(String fromUri, int position, DownloadStatus status) {
		// Goes through setStatus rather than writing the field, so the listener hears of the
		// change.
		item(fromUri).position = position;
		setStatus(fromUri, status);
	}

	@Override
	public void setPosition(String fromUri, int position) {
		item(fromUri).position = position;
	}

	/** An audio folder in the app's external files; "" without external storage. */
	@Override
	public String getDirectory() {
		final File dir = AndromoAcraApplication.getInstance().getExternalFilesDir(Environment.DIRECTORY_MUSIC);
		return dir != null ? dir.getPath() : "";
	}

	@Override
	public void setStatus(String fromUri, DownloadStatus status) {
		final CacheItem item = item(fromUri);
		// An equal status is a no-op, so setting the same status twice fires only one
		// notification.
		if (item.status != status) {
			item.status = status;
			if (listener != null) {
				listener.onStatusChanged(fromUri, status);
			}
		}
	}

	@Override
	public boolean contains(String fromUri) {
		return items.containsKey(fromUri);
	}

	@Override
	public boolean hasItem(String fromUri) {
		// Unknown URIs have path "", so they report false here.
		return getFilePath(fromUri).length() > 0;
	}

	@Override
	public void setFlag(String fromUri, boolean flag) {
		item(fromUri).flag = flag;
	}

	@Override
	public void setPath(String fromUri, String pathToFile) {
		item(fromUri).path = pathToFile;
	}

	@Override
	public DownloadStatus getStatus(String fromUri) {
		return getItem(fromUri).status;
	}

	@Override
	public String getFilePath(String fromUri) {
		return getItem(fromUri).path;
	}

	@Override
	public String getFileName(String fromUri) {
		// For an unknown URI the path is "", so the name is "" too.
		return new File(getFilePath(fromUri)).getName();
	}

	/** A new file name in the directory on every call, with the URI's extension. */
	@Override
	public String generatePath(String fromUri) {
		final String extension = MimeTypeMap.getFileExtensionFromUrl(fromUri);
		final String name = UUID.randomUUID() + (extension.length() > 0 ? "." + extension : "");
		return new File(getDirectory(), name).getPath();
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// The count goes first so CREATOR knows how many entries follow. The status travels as its
		// enum name and is rebuilt with valueOf.
		parcel.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			final CacheItem item = entry.getValue();
			parcel.writeString(entry.getKey());
			parcel.writeString(item.path);
			parcel.writeInt(item.flag ? 1 : 0);
			parcel.writeInt(item.position);
			parcel.writeString(item.status.name());
		}
	}

	/** Writes the entries in the order load reads them. */
	void save(DataOutputStream dos) throws IOException {
		// writeUTF allows at most 65535 encoded bytes per string. A longer URI or path throws
		// UTFDataFormatException, which is an IOException.
		dos.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			final CacheItem item = entry.getValue();
			dos.writeUTF(entry.getKey());
			dos.writeUTF(item.path);
			dos.writeBoolean(item.flag);
			dos.writeInt(item.position);
			dos.writeUTF(item.status.name());
		}
	}

	/** Adds the entries save wrote; a broken file throws IOException. */
	void load(DataInputStream dis) throws IOException {
		// Entries are merged through item(), so loading into a map that already holds a URI
		// overwrites that entry instead of adding a second one.
		final int count = dis.readInt();
		for (int i = 0; i < count; i++) {
			final CacheItem item = item(dis.readUTF());
			item.path = dis.readUTF();
			item.flag = dis.readBoolean();
			item.position = dis.readInt();
			try {
				// An unknown status name is turned into an IOException, so AudioCacheLoader treats
				// it like any unreadable file.
				item.status = DownloadStatus.valueOf(dis.readUTF());
			} catch (IllegalArgumentException ex) {
				throw new IOException(ex);
			}
		}
	}
}
