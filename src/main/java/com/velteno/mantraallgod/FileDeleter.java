package com.velteno.mantraallgod;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the given paths off the main thread, then tells the callback on the main thread. */
final class FileDeleter extends AsyncTask<String, Void, Boolean> {
	interface Callback {
		void onDeleted(boolean successful);
	}

	private final Callback callback;

	FileDeleter(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onDeleted(deleted);
	}
}
