package com.velteno.mantraallgod;

import android.media.MediaMetadataRetriever;

/** A file's tags; each is null when the file has none. */
public final class TrackInfo {

	private final String artist;
	private final String album;
	private final String year;

	/** Reads the tags of the retriever's data source. */
	TrackInfo(MediaMetadataRetriever retriever) {
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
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
}
