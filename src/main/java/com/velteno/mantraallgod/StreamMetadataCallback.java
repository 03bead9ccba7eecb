/*
 * Receives stream metadata for the current item, closes the progress dialog, ends the lookup and
 * fills the activity's track fields before opening the track-info dialog. Only the title and the
 * stream-status text depend on the metadata; artist, album and year are always blanked.
 */
package com.velteno.mantraallgod;

final class StreamMetadataCallback implements MetadataFetcher.MetadataListener {

	StreamMetadataCallback(Audio69676 activity, AudioItem currentTrack) {
		this.audio = activity;
		this.item = currentTrack;
	}

	@Override
	public final void onMetadataReceived(final StreamMetadata metadata) {
		audio.removeDialog(Audio69676.DIALOG_GETTING_TRACK_INFO);
		Audio69676.endTrackInfoLookup(audio);
		// The shared empty instance is matched by reference and handled like null: plain title, no
		// stream text.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			final String lineSeparator = System.getProperty("line.separator");
			// For title "Radio" and song "Song" the result is "Radio", two line separators, then
			// "Song".
			if (metadata.getSongTitle().length() > 0) {
				// show the stream title below the item title
				audio.trackTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				audio.trackTitle = item.getTitle();
			}
			// A nonzero stream status picks the online text; listener counts, peak, maximum and
			// bitrate follow, one per line.
			audio.trackShoutcast = (metadata.getStreamStatus() != 0 ?
					audio.getString(R.string.metadata_status_online)
					: audio.getString(R.string.metadata_status_offline)) +
					lineSeparator + audio.getString(R.string.metadata_current_listeners,
							metadata.getCurrentListeners(), metadata.getUniqueListeners()) +
					lineSeparator + audio.getString(R.string.metadata_peak_listeners,
							metadata.getPeakListeners()) +
					lineSeparator + audio.getString(R.string.metadata_max_listeners,
							metadata.getMaxListeners()) +
					lineSeparator + audio.getString(R.string.metadata_bitrate,
							metadata.getBitrate());
		} else {
			audio.trackTitle = item.getTitle();
			audio.trackShoutcast = "";
		}
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackType = item.getType();

        Audio69676.prepareTrackInfo(audio);
		audio.showingTrackInfo = true;
		Audio69676.refreshTrackInfoView(audio);

		audio.showDialog(Audio69676.DIALOG_TRACK_INFO);
	}

	private final Audio69676 audio;
	private final AudioItem item;

}
