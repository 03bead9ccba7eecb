package com.velteno.mantraallgod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's statistics from its Shoutcast server's 7.html page
 * ("current,status,peak,max,unique,bitrate,song title"). Reports a StreamMetadata, the shared
 * StreamMetadata.empty() when the page cannot be parsed, or null when the server cannot be read.
 */
public class MetadataFetcher extends InfoTask<String> {

	/** The listener of every track-info task; result as described in InfoTask. */
	public interface DownloaderListener {
		void onDownloaderTaskComplete(Object result);
	}

	public interface MetadataListener {
		void onMetadataReceived(StreamMetadata metadata);
	}

	public MetadataFetcher(DownloaderListener listener) {
		super(listener);
	}

	@Override
	protected Object doInBackground(String... uri) {
		try {
			// The statistics page is at the server's root, whatever the stream's path.
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri[0]), "/7.html").openConnection();
			// Shoutcast serves the stream itself, not the page, to clients that are not browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try {
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				for (int n; (n = in.read(buffer)) > 0;) {
					page.write(buffer, 0, n);
				}
				return parse(page.toString("UTF-8"));
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			return null;
		}
	}

	private static StreamMetadata parse(String page) {
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			return StreamMetadata.empty();
		}
		try {
			return new StreamMetadata(Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[2].trim()),
					Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
		} catch (NumberFormatException e) {
			return StreamMetadata.empty();
		}
	}
}
