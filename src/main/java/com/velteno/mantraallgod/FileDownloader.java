/*
 * Downloads one URL to a file for each request intent on the IntentService worker thread,
 * broadcasting DOWNLOADING and then DOWNLOADED, CANCELLED or ERROR with the source, target and
 * auto-play flag echoed back. A CANCEL intent is checked in onStartCommand on the main thread and
 * sets a volatile flag only when its FROM_URI matches the download in progress. The copy loop
 * polls that flag between reads, so a cancel for a request still waiting in the queue matches
 * nothing.
 */
package com.velteno.mantraallgod;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports DOWNLOADING, then DOWNLOADED,
 * CANCELLED or ERROR. A request has no action; the CANCEL action stops the running download of
 * its FROM_URI.
 */
public class FileDownloader extends IntentService {
	/**
	 * Prefix of every extra name, in requests and in broadcasts alike.
	 */
	private static final String EXTRA = "com.velteno.mantraallgod.extra.";
	private static final String BROADCAST = "com.velteno.mantraallgod.FileDownloader.broadcast.";

	/**
	 * The FROM_URI being downloaded, or null between requests; the worker writes it and the main
	 * thread reads it.
	 */
	private volatile String current;
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	/** CANCEL is acted on here, on the main thread, because the worker is busy downloading. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.velteno.mantraallgod.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			String from = intent.getStringExtra(EXTRA + "FROM_URI");
			if (from != null && from.equals(current)) {
				cancelled = true;
			}
		}
		// The CANCEL intent is still queued to the worker, where onHandleIntent drops it because
		// it has an action.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || intent.getAction() != null) {
			return;
		}
		String from = intent.getStringExtra(EXTRA + "FROM_URI");
		String to = intent.getStringExtra(EXTRA + "TO_PATH");
		boolean play = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
		String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
		ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
		current = from;
		// Clears any flag left over from the previous request.
		cancelled = false;
		HttpURLConnection connection = null;
		File file = new File(to);
		try {
			connection = (HttpURLConnection) new URL(from).openConnection();
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			// Any status other than 200 is reported with no target path, before the file is
			// created.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				broadcast("ERROR", from, null, play, "HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
				return;
			}
			String type = connection.getContentType();
			if (type != null && refused != null) {
				for (String mimeType : refused) {
					// The content type is lower-cased before matching, so refused prefixes must be
					// lower case; for example, "text/" refuses "Text/HTML; charset=utf-8".
					if (type.toLowerCase(Locale.US).startsWith(mimeType)) {
						broadcast("ERROR", from, null, play, "Unacceptable content type " + type);
						return;
					}
				}
			}
			broadcast("DOWNLOADING", from, to, play, null);
			InputStream in = connection.getInputStream();
			try (OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				int count;
				// Cancellation is seen only after the current read returns.
				while (!cancelled && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} catch (IOException e) {
				file.delete();
				throw e;
			} finally {
				in.close();
			}
			// A cancelled copy leaves a partial file, so it is deleted before CANCELLED is
			// reported.
			if (cancelled) {
				file.delete();
				broadcast("CANCELLED", from, to, play, null);
			} else {
				broadcast("DOWNLOADED", from, to, play, null);
			}
		} catch (IOException | RuntimeException e) {
			broadcast("ERROR", from, null, play, e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			// Cleared so that a later CANCEL for this URI no longer matches.
			current = null;
		}
	}

	private void broadcast(String what, String from, String to, boolean play, String error) {
		// Every broadcast carries all four extras, with null where a value does not apply.
		Intent intent = new Intent(BROADCAST + what);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "FROM_URI", from);
		intent.putExtra(EXTRA + "TO_PATH", to);
		intent.putExtra(EXTRA + "AUTOPLAY", play);
		intent.putExtra(EXTRA + "ERROR_MESSAGE", error);
		sendBroadcast(intent);
	}
}
