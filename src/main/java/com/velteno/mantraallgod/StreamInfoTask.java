package com.velteno.mantraallgod;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a file that is not bundled, through its URL, into a TrackInfo (null on failure). */
public class StreamInfoTask extends InfoTask<String> {

	public StreamInfoTask(MetadataFetcher.DownloaderListener listener) {
		super(listener);
	}

	@Override
	protected Object doInBackground(String... uri) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(uri[0], new HashMap<String, String>());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// nothing left to release
			}
		}
	}
}
