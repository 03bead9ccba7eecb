/*
 * Receives looked-up track info, closes the progress dialog, ends the lookup and fills the
 * activity's track fields from it before opening the track-info dialog.
 */
package com.velteno.mantraallgod;

final class TrackInfoCallback implements TrackInfoListener {

	TrackInfoCallback(Audio69676 activity, AudioItem currentTrack) {
		this.audio = activity;
		this.item = currentTrack;
	}

	@Override
	public final void onTrackInfoReceived(final TrackInfo info) {
		audio.removeDialog(Audio69676.DIALOG_GETTING_TRACK_INFO);
		Audio69676.endTrackInfoLookup(audio);
		audio.trackTitle = item.getTitle();
		// With no info the dialog still opens, showing the item's title and type with blank
		// artist, album and year.
		if (info != null) {
			audio.trackArtist = info.getArtist();
			audio.trackAlbum = info.getAlbum();
			audio.trackYear = info.getYear();
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackType = item.getType();

        Audio69676.prepareTrackInfo(audio);
		audio.showingTrackInfo = true;
		Audio69676.refreshTrackInfoView(audio);

		audio.showDialog(Audio69676.DIALOG_TRACK_INFO);

	}

	private final Audio69676 audio;
	private final AudioItem item;

}
