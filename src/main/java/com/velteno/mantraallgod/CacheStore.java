/*
 * Declares the audio cache keyed by file name, where each entry keeps a status, local path, cached
 * flag and download progress, and a listener can be set to hear of status changes; an
 * implementation supplies the storage.
 */
package com.velteno.mantraallgod;

/** The audio cache: one entry per URI with its local path, cached flag, progress and status. */
public interface CacheStore {
	interface StatusListener {
		void onStatusChanged(String fileName, CacheItem.Status status);
	}

	String getCacheFolder();

	CacheItem getItem(String fileName);

	boolean contains(String fileName);

	boolean isCached(String fileName);

	void setCached(String fileName, boolean cached);

	void setProgress(String fileName, int progress);

	CacheItem.Status getStatus(String fileName);

	void setStatus(String fileName, CacheItem.Status status);

	void setProgressStatus(String fileName, int progress, CacheItem.Status status);

	void setPath(String fileName, String path);

	String getPath(String fileName);

	String getLocalName(String fileName);

	String createPath(String fileName);

	void setStatusListener(StatusListener listener);
}
