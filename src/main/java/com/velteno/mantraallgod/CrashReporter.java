package com.velteno.mantraallgod;

import android.content.Context;
import android.util.Log;

/**
 * Logs an uncaught exception with the app's log tag, then hands it to the handler that was there
 * before. Nothing is sent anywhere.
 */
public class CrashReporter
{
	static final String TAG = "MantraAllGod";
	private static Thread.UncaughtExceptionHandler previous;

	public static synchronized void init(Context context)
	{
		if (previous != null)
			return;
		previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
		{
			public void uncaughtException(Thread thread, Throwable e)
			{
				Log.e(TAG, "Uncaught exception in " + thread.getName(), e);
				if (previous != null)
					previous.uncaughtException(thread, e);
			}
		});
	}
}
