package com.velteno.mantraallgod;

/** Receives a file's TrackInfo (null when it could not be read). */
public interface TrackInfoListener {
	void onTrackInfoReceived(TrackInfo info);
}
