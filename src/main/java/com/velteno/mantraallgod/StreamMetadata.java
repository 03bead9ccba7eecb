package com.velteno.mantraallgod;

/** What a Shoutcast server's statistics page reports. empty() is the shared instance meaning none. */
public final class StreamMetadata {

	private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

	private final int streamStatus;
	private final int currentListeners;
	private final int uniqueListeners;
	private final int peakListeners;
	private final int maxListeners;
	private final int bitrate;
	private final String songTitle;

	public StreamMetadata(int streamStatus, int currentListeners, int uniqueListeners, int peakListeners,
			int maxListeners, int bitrate, String songTitle) {
		this.streamStatus = streamStatus;
		this.currentListeners = currentListeners;
		this.uniqueListeners = uniqueListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	public static StreamMetadata empty() {
		return EMPTY;
	}

	/** 0 when the server has no source (offline), anything else when online. */
	public int getStreamStatus() {
		return streamStatus;
	}

	public int getCurrentListeners() {
		return currentListeners;
	}

	public int getUniqueListeners() {
		return uniqueListeners;
	}

	public int getPeakListeners() {
		return peakListeners;
	}

	public int getMaxListeners() {
		return maxListeners;
	}

	/** In kbit/s. */
	public int getBitrate() {
		return bitrate;
	}

	/** Never null; "" when the server names no song. */
	public String getSongTitle() {
		return songTitle;
	}
}
