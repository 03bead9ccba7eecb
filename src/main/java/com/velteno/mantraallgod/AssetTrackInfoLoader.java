package com.velteno.mantraallgod;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/** Reads a bundled asset's tags into a TrackInfo (null on failure); closes the descriptor. */
public class AssetTrackInfoLoader extends InfoTask<AssetFileDescriptor> {

	public AssetTrackInfoLoader(MetadataFetcher.DownloaderListener listener) {
		super(listener);
	}

	@Override
	protected Object doInBackground(AssetFileDescriptor... asset) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(asset[0].getFileDescriptor(), asset[0].getStartOffset(), asset[0].getLength());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
				asset[0].close();
			} catch (IOException e) {
				// nothing left to release
			}
		}
	}
}
