/*
 * Turns a live stream's metadata into the activity's track info fields and shows the track info
 * dialog. It removes the progress dialog and ends the lookup first. It then sets the title and
 * status text, blanks the tag fields and records the source. Only then does it prepare the info,
 * mark it as showing, refresh the view and open the dialog.
 */
package com.velteno.mantraallgod;

final class Audio69677MetadataListener implements MetadataFetcher.MetadataListener
{

    Audio69677MetadataListener(Audio69677 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataReceived(StreamMetadata metadata)
    {
        activity.removeDialog(Audio69677.GET_TRACK_INFO_DIALOG);
        Audio69677.endTrackInfoLookup(activity);
        // A null or empty result keeps just the item's title and leaves the status text empty.
        if(metadata != null && metadata != StreamMetadata.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            // For item title "A" and song title "B", the title becomes "A", two line separators,
            // then "B", so the song shows below a blank line.
            if(metadata.getSongTitle().length() > 0)
                activity.trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
            else
                activity.trackInfoTitle = item.getTitle();
            // The text has five lines: online if the stream status is non-zero and offline
            // otherwise, then current with unique listeners, peak listeners, max listeners and
            // bitrate.
            activity.trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStreamStatus() != 0 ? activity.getString(R.string.metadata_status_online)
                    : activity.getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(activity.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(),
                    metadata.getUniqueListeners())).append(lineSeparator)
                    .append(activity.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()))
                    .append(lineSeparator)
                    .append(activity.getString(R.string.metadata_max_listeners, metadata.getMaxListeners()))
                    .append(lineSeparator).append(activity.getString(R.string.metadata_bitrate, metadata.getBitrate()))
                    .toString();
        } else
        {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        }
        // Stream metadata carries no artist, album or year, so these are always blanked.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackSource = item.getSource();
        Audio69677.prepareTrackInfo(activity);
        activity.showingTrackInfo = true;
        Audio69677.refreshTrackInfoView(activity);
        activity.showDialog(Audio69677.TRACK_INFO_DIALOG);
    }

    final Audio69677 activity;
    private final AudioItem item;
}
