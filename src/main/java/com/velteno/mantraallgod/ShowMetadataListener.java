/*
 * Takes stream metadata for one audio item, turns it into the owner's track-info fields and then
 * opens the track-info dialog. It first removes the waiting dialog and ends the lookup. It then
 * fills the title and stream text, clears artist, album and year, and calls prepareTrackInfo
 * before refreshing the view and showing the dialog.
 */
package com.velteno.mantraallgod;

final class ShowMetadataListener implements MetadataFetcher.MetadataListener
{
    final Audio69678 owner;
    final AudioItem item;

    ShowMetadataListener(final Audio69678 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataReceived(StreamMetadata metadata)
    {
        owner.removeDialog(Audio69678.DIALOG_GETTING_TRACK_INFO);
    
        Audio69678.endTrackInfoLookup(owner);
    
        // Both null and the shared empty metadata instance fall back to the bare item title and no
        // stream text.
        if ((metadata != null) && (metadata != StreamMetadata.empty()))
        {
            final String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title goes below the item title after a blank line: the item title,
            // two separators, then the song.
            if (metadata.getSongTitle().length() > 0)
            {
                owner.trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
            }
            else
            {
                owner.trackInfoTitle = item.getTitle();
            }
            // A stream status of 0 shows as offline and any other value as online. It is followed
            // by current and unique listeners, peak, maximum and bitrate, one per line.
            owner.trackInfoShoutcast = new StringBuilder().append((metadata.getStreamStatus() != 0 ? owner.getString(R.string.metadata_status_online) : owner.getString(R.string.metadata_status_offline))).append(lineSeparator).append(owner.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners())).append(lineSeparator).append(owner.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners())).append(lineSeparator).append(owner.getString(R.string.metadata_max_listeners, metadata.getMaxListeners())).append(lineSeparator).append(owner.getString(R.string.metadata_bitrate, metadata.getBitrate())).toString();
        }
        else
        {
            owner.trackInfoTitle = item.getTitle();
            owner.trackInfoShoutcast = "";
        }
    
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoDuration = item.getDuration();
    
        Audio69678.prepareTrackInfo(owner);
    
        owner.showingTrackInfo = true;
        Audio69678.refreshTrackInfoView(owner);
        owner.showDialog(Audio69678.DIALOG_TRACK_INFO);
    }
}
