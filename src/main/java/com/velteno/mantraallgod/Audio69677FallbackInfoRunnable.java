/*
 * Builds the track info from the item alone: it closes the lookup dialog, ends the lookup, fills
 * the activity's package-visible info fields, then opens the info dialog.
 */
package com.velteno.mantraallgod;

/**
 * Shows dialog 2 with only the item's title and source, and clears every other field.
 */
final class Audio69677FallbackInfoRunnable implements Runnable
{

    Audio69677FallbackInfoRunnable(Audio69677 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio69677.GET_TRACK_INFO_DIALOG);
        Audio69677.endTrackInfoLookup(activity);
        Audio69677.refreshTrackInfoView(activity);
        // Only the title and source come from the item; the other fields are set to empty strings,
        // not null.
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackSource = item.getSource();
        Audio69677.prepareTrackInfo(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(Audio69677.TRACK_INFO_DIALOG);
    }

    final Audio69677 activity;
    private final AudioItem item;
}
