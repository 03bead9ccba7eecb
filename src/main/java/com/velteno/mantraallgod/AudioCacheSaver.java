/*
 * Handles each request on the IntentService worker thread. A missing name or map goes straight to
 * an ERROR broadcast; otherwise the map is marshalled and written, and the broadcast action ends
 * with the result word.
 */
package com.velteno.mantraallgod;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map, in its parcelled form, to the private file FILENAME and reports
 * SAVED, CANCELLED (when the service is destroyed first) or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	/**
	 * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
	 * worker thread.
	 */
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String fileName = intent.getStringExtra("com.velteno.mantraallgod.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.velteno.mantraallgod.extra.AUDIO_CACHE");
		String result = "ERROR";
		if (fileName != null && cache != null) {
			Parcel parcel = Parcel.obtain();
			try {
				cache.writeToParcel(parcel, 0);
				byte[] bytes = parcel.marshall();
				// Cancellation is checked only here, after marshalling and before the file is
				// opened; a write already under way still finishes.
				if (cancelled) {
					result = "CANCELLED";
				} else {
					try (FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
						out.write(bytes);
					}
					result = "SAVED";
				}
			} catch (IOException | RuntimeException e) {
				result = "ERROR";
			} finally {
				parcel.recycle();
			}
		}
		Intent done = new Intent("com.velteno.mantraallgod.AudioCacheSaver.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra("com.velteno.mantraallgod.extra.FILENAME", fileName);
		sendBroadcast(done);
	}
}
