package com.velteno.mantraallgod;

/**
 * Follows the same dialog flow as the metadata listener, but fills artist, album and year instead
 * of stream details.
 */
final class Audio69677$7 implements TrackInfoListener
{

    Audio69677$7(Audio69677 activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audio69677.dismissLoadingDialog(this$0);
        this$0.trackInfoTitle = val$item.getTitle();
        // A null result still opens the dialog, with blank fields.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.getArtist();
            this$0.trackInfoAlbum = trackinfo.getAlbum();
            this$0.trackInfoYear = trackinfo.getYear();
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Stream listener details do not apply to this item.
        this$0.trackInfoShoutcast = "";
        this$0.trackSource = val$item.getSource();
        Audio69677.prepareTrackInfo(this$0);
        this$0.showingTrackInfo = true;
        Audio69677.refreshTrackInfoView(this$0);
        this$0.showDialog(2);
    }

    final Audio69677 this$0;
    private final AudioItem val$item;
}
