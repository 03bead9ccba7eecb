package com.velteno.mantraallgod;

/**
 * Metadata callback: closes dialog 3 and shows dialog 2 with the stream's title and listener
 * figures.
 */
final class Audio69677$1 implements MetadataFetcher.MetadataListener
{

    Audio69677$1(Audio69677 activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onMetadataReceived(StreamMetadata metadata)
    {
        this$0.removeDialog(3);
        Audio69677.dismissLoadingDialog(this$0);
        // This compares by reference against the shared empty instance, which is treated the same
        // as no metadata.
        if(metadata != null && metadata != StreamMetadata.empty())
        {
            // Puts a blank line between the item title and the song title.
            String s = System.getProperty("line.separator");
            if(metadata.getSongTitle().length() > 0)
                this$0.trackInfoTitle = val$item.getTitle() + s + s + metadata.getSongTitle();
            else
                this$0.trackInfoTitle = val$item.getTitle();
            // A stream status of 0 means offline; any other value means online.
            this$0.trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStreamStatus() != 0 ? this$0.getString(R.string.metadata_status_online)
                    : this$0.getString(R.string.metadata_status_offline)).append(s)
                    .append(this$0.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.getCurrentListeners()),
                    Integer.valueOf(metadata.getUniqueListeners()))).append(s)
                    .append(this$0.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.getPeakListeners())))
                    .append(s)
                    .append(this$0.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.getMaxListeners())))
                    .append(s).append(this$0.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate())))
                    .toString();
        } else
        {
            this$0.trackInfoTitle = val$item.getTitle();
            this$0.trackInfoShoutcast = "";
        }
        // Metadata carries no artist, album or year, so these fields are cleared.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackSource = val$item.getSource();
        Audio69677.prepareTrackInfo(this$0);
        // This is set before dialog 2 opens.
        this$0.showingTrackInfo = true;
        Audio69677.refreshTrackInfoView(this$0);
        this$0.showDialog(2);
    }

    final Audio69677 this$0;
    private final AudioItem val$item;
}
