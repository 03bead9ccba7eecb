/*
 * Shows the track-info dialog for an item with only its title and duration, all other fields
 * empty, after removing the waiting dialog and ending the lookup. Unlike the two listeners, it
 * refreshes the view before setting the fields.
 */
package com.velteno.mantraallgod;

final class ShowTrackInfoRunnable
        implements Runnable
{
  final Audio69678 owner;
  final AudioItem item;

  ShowTrackInfoRunnable(Audio69678 owner, final AudioItem item)
  {
    this.owner = owner;
      this.item = item;
  }

  @Override
  public final void run()
  {
      this.owner.removeDialog(Audio69678.DIALOG_GETTING_TRACK_INFO);
      
      Audio69678.endTrackInfoLookup(this.owner);
      
      Audio69678.refreshTrackInfoView(this.owner);
      this.owner.trackInfoTitle = this.item.getTitle();
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDuration = this.item.getDuration();

      Audio69678.prepareTrackInfo(this.owner);

      this.owner.showingTrackInfo = true;
      this.owner.showDialog(Audio69678.DIALOG_TRACK_INFO);
  }
}
