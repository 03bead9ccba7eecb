package com.velteno.mantraallgod;

/**
 * Shows dialog 2 with only the item's title and source, and clears every other field.
 */
final class Audio69677$8 implements Runnable
{

    Audio69677$8(Audio69677 activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio69677.dismissLoadingDialog(this$0);
        Audio69677.refreshTrackInfoView(this$0);
        this$0.trackInfoTitle = val$item.getTitle();
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackSource = val$item.getSource();
        Audio69677.prepareTrackInfo(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio69677 this$0;
    private final AudioItem val$item;
}
