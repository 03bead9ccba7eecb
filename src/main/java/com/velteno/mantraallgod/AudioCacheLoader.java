package com.velteno.mantraallgod;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

/**
 * Reads the private file FILENAME written by AudioCacheSaver and reports LOADED with the map as
 * AUDIO_CACHE, CANCELLED (when the service is destroyed first) or ERROR. A file that does not
 * exist yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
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
		AudioCacheMap cache = new AudioCacheMap();
		String result = "ERROR";
		if (fileName != null) {
			Parcel parcel = Parcel.obtain();
			try {
				File file = getFileStreamPath(fileName);
				if (file.exists()) {
					byte[] bytes = new byte[(int) file.length()];
					try (DataInputStream in = new DataInputStream(openFileInput(fileName))) {
						in.readFully(bytes);
					}
					parcel.unmarshall(bytes, 0, bytes.length);
					parcel.setDataPosition(0);
					cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
				}
				result = cancelled ? "CANCELLED" : "LOADED";
			} catch (IOException | RuntimeException e) {
				result = "ERROR";
			} finally {
				parcel.recycle();
			}
		}
		Intent done = new Intent("com.velteno.mantraallgod.AudioCacheLoader.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra("com.velteno.mantraallgod.extra.FILENAME", fileName);
		if ("LOADED".equals(result)) {
			done.putExtra("com.velteno.mantraallgod.extra.AUDIO_CACHE", cache);
		}
		sendBroadcast(done);
	}
}
