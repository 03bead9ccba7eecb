/*
 * Fills the owner's track-info fields from a TrackInfo result for one item and opens the
 * track-info dialog, after removing the waiting dialog and ending the lookup. A null result leaves
 * artist, album and year empty. The stream text is always cleared, and the duration comes from the
 * item.
 */
package com.velteno.mantraallgod;

final class ShowTrackInfoListener
        implements TrackInfoListener
{
  final Audio69678 owner;
  final AudioItem item;

  ShowTrackInfoListener(Audio69678 owner, final AudioItem item)
  {
    this.owner = owner;
      this.item = item;
  }

  @Override
  public final void onTrackInfoReceived(TrackInfo trackInfo)
  {
    this.owner.removeDialog(Audio69678.DIALOG_GETTING_TRACK_INFO);

    Audio69678.endTrackInfoLookup(this.owner);

    this.owner.trackInfoTitle = this.item.getTitle();

    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.getArtist();
      this.owner.trackInfoAlbum = trackInfo.getAlbum();
      this.owner.trackInfoYear = trackInfo.getYear();
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }

    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDuration = this.item.getDuration();

    Audio69678.prepareTrackInfo(this.owner);

    this.owner.showingTrackInfo = true;
    Audio69678.refreshTrackInfoView(this.owner);
    this.owner.showDialog(Audio69678.DIALOG_TRACK_INFO);

  }
}
