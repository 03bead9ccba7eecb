package com.velteno.mantraallgod;

/** One cache entry. AudioCacheMap owns and changes its fields. */
public class CacheItem {
	/** Download states, and the playback states the screens mark their rows with. */
	public enum Status {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	Status status = Status.NONE;
	String path = "";
	boolean cached;
	int progress;

	public static CacheItem createEmpty() {
		return new CacheItem();
	}

	public Status getState() {
		return status;
	}

	public boolean isCached() {
		return cached;
	}
}
