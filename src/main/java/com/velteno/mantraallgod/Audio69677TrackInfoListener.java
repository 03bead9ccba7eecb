/*
 * Fills the activity's track info fields from a file's tags and shows the track info dialog. The
 * steps run in the same order as the metadata listener's: remove the progress dialog, end the
 * lookup, set the fields, then prepare, mark as showing, refresh and show.
 */
package com.velteno.mantraallgod;

final class Audio69677TrackInfoListener implements TrackInfoListener
{

    Audio69677TrackInfoListener(Audio69677 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo)
    {
        activity.removeDialog(Audio69677.GET_TRACK_INFO_DIALOG);
        Audio69677.endTrackInfoLookup(activity);
        activity.trackInfoTitle = item.getTitle();
        // A null result still shows the item's title, with empty artist, album and year.
        if(trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.getArtist();
            activity.trackInfoAlbum = trackInfo.getAlbum();
            activity.trackInfoYear = trackInfo.getYear();
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // A file has no stream status text, so this section stays empty.
        activity.trackInfoShoutcast = "";
        activity.trackSource = item.getSource();
        Audio69677.prepareTrackInfo(activity);
        activity.showingTrackInfo = true;
        Audio69677.refreshTrackInfoView(activity);
        activity.showDialog(Audio69677.TRACK_INFO_DIALOG);
    }

    final Audio69677 activity;
    private final AudioItem item;
}
