/*
 * Keeps cache entries per URI in a concurrent map and turns them into a Parcel and back.
 * setProgressStatus also adds missing entries, while setCached and setProgress change only entries
 * that already exist. Readers never return a null item for an unknown URI.
 */
package com.velteno.mantraallgod;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries by URI. setStatus and setPath create the entry they name; every status set
 * is passed to the listener, which is not parcelled.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
	private StatusListener listener;

	public AudioCacheMap() {
	}

	/**
	 * Returns the stored entry, first adding a new CacheItem when the URI has none; callers then
	 * write into that stored object.
	 */
	private CacheItem entry(String fileName) {
		CacheItem item = items.get(fileName);
		if (item == null) {
			item = new CacheItem();
			items.put(fileName, item);
		}
		return item;
	}

	@Override
	public String getCacheFolder() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.velteno.mantraallgod/cache").getPath();
	}

	@Override
	public CacheItem getItem(String fileName) {
		CacheItem item = items.get(fileName);
		// An unknown URI gets CacheItem.createEmpty(), which is not put into the map, so writes to
		// it are not kept.
		return item != null ? item : CacheItem.createEmpty();
	}

	@Override
	public boolean contains(String fileName) {
		return items.containsKey(fileName);
	}

	@Override
	public boolean isCached(String fileName) {
		return getItem(fileName).cached;
	}

	@Override
	public void setCached(String fileName, boolean cached) {
		// Unlike setStatus, this ignores a URI that has no entry.
		if (contains(fileName)) {
			items.get(fileName).cached = cached;
		}
	}

	@Override
	public void setProgress(String fileName, int progress) {
		if (contains(fileName)) {
			items.get(fileName).progress = progress;
		}
	}

	@Override
	public CacheItem.Status getStatus(String fileName) {
		return getItem(fileName).status;
	}

	@Override
	public void setStatus(String fileName, CacheItem.Status status) {
		entry(fileName).status = status;
		if (listener != null) {
			listener.onStatusChanged(fileName, status);
		}
	}

	@Override
	public void setProgressStatus(String fileName, int progress, CacheItem.Status status) {
		// Progress is stored before setStatus runs, so a listener that reads the entry back
		// already finds the new progress.
		entry(fileName).progress = progress;
		setStatus(fileName, status);
	}

	@Override
	public void setPath(String fileName, String path) {
		entry(fileName).path = path;
	}

	@Override
	public String getPath(String fileName) {
		return getItem(fileName).path;
	}

	/** The last path segment of the URI, prefixed with the URI's hash so that names stay apart. */
	@Override
	public String getLocalName(String fileName) {
		// For "dir/b c.mp3?x=1" the query is cut off and "b c.mp3" becomes "b_c.mp3". The result
		// is the hex hashCode of the full URI, then an underscore, then that name.
		String name = fileName.replaceFirst("[?#].*$", "");
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return Integer.toHexString(fileName.hashCode()) + "_" + name;
	}

	@Override
	public String createPath(String fileName) {
		return new File(getCacheFolder(), getLocalName(fileName)).getPath();
	}

	@Override
	public void setStatusListener(StatusListener listener) {
		this.listener = listener;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The count goes first so createFromParcel knows how many five-value records follow; the
		// write order and the read order must match field by field.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			out.writeString(e.getKey());
			// The status is stored by its enum name and read back with valueOf, so renaming a
			// constant breaks files saved before.
			out.writeString(item.status.name());
			out.writeString(item.path);
			out.writeInt(item.cached ? 1 : 0);
			out.writeInt(item.progress);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			for (int n = in.readInt(); n > 0; n--) {
				CacheItem item = map.entry(in.readString());
				item.status = CacheItem.Status.valueOf(in.readString());
				item.path = in.readString();
				item.cached = in.readInt() != 0;
				item.progress = in.readInt();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
