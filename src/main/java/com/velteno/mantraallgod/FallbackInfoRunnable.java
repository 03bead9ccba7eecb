/*
 * Runnable that closes the track-info progress dialog, ends the lookup and opens the track-info
 * dialog showing only the item's title and type.
 */
package com.velteno.mantraallgod;

final class FallbackInfoRunnable implements Runnable {

	FallbackInfoRunnable(Audio69676 activity, AudioItem currentTrack) {
		this.audio = activity;
		this.item = currentTrack;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio69676.DIALOG_GETTING_TRACK_INFO);
		Audio69676.endTrackInfoLookup(audio);
		Audio69676.refreshTrackInfoView(audio);
		audio.trackTitle = item.getTitle();
		// These fields live on the activity, so clearing them keeps values from an earlier lookup
		// from showing.
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackType = item.getType();

        Audio69676.prepareTrackInfo(audio);
		audio.showingTrackInfo = true;

		audio.showDialog(Audio69676.DIALOG_TRACK_INFO);

	}

	private final Audio69676 audio;
	final AudioItem item;

}
