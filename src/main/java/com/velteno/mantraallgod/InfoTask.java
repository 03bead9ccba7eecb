package com.velteno.mantraallgod;

import android.os.AsyncTask;

/**
 * Base of the track-info tasks. A task reads an item's details off the main thread and hands the
 * result to its listener on the main thread: a StreamMetadata for a live stream, a TrackInfo for a
 * file, or null when the details could not be read. A cancelled task reports nothing.
 */
public abstract class InfoTask<P> extends AsyncTask<P, Void, Object> {

	private final MetadataFetcher.DownloaderListener listener;

	protected InfoTask(MetadataFetcher.DownloaderListener listener) {
		this.listener = listener;
	}

	@Override
	protected final void onPostExecute(Object result) {
		listener.onDownloaderTaskComplete(result);
	}
}
