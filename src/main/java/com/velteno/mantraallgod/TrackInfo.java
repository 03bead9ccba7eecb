package com.velteno.mantraallgod;

import android.media.MediaMetadataRetriever;

/** A file's tags, each null when the file has none, and its duration. */
public final class TrackInfo {

	private final String artist;
	private final String album;
	private final String year;
	/** In milliseconds, -1 when unknown */
	private final int duration;

	/** Reads the tags and the duration of the retriever's data source. */
	TrackInfo(MediaMetadataRetriever retriever) {
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		final String millis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		duration = millis != null ? Integer.parseInt(millis) : -1;
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}

	public String getYear() {
		return year;
	}

	public int getDuration() {
		return duration;
	}
}
