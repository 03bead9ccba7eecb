package com.velteno.mantraallgod;

import android.app.Activity;
import android.util.Log;

/**
 * Logs the screens' lifecycle steps and keeps the name of the screen last resumed and the number
 * of started screens. Nothing is sent anywhere.
 */
public class ActivityLifecycleTracker
{
	private static int startedCount;
	private static String resumedName;

	public static void onCreate(Activity activity) { log("create", activity); }

	public static void onStart(Activity activity)
	{
		startedCount++;
		log("start", activity);
	}

	public static void onRestart() { log("restart", null); }

	public static void onResume(Activity activity)
	{
		resumedName = activity.getClass().getSimpleName();
		log("resume", activity);
	}

	public static void onBackPressed(Activity activity) { log("back", activity); }

	public static void onPause(Activity activity)
	{
		resumedName = null;
		log("pause", activity);
	}

	public static void onStop(Activity activity)
	{
		startedCount--;
		log("stop", activity);
	}

	public static void onDestroy(Activity activity) { log("destroy", activity); }

	private static void log(String step, Activity activity)
	{
		Log.d(CrashReporter.TAG, step + " " + (activity == null ? "" : activity.getClass().getSimpleName())
				+ " (started " + startedCount + ", resumed " + resumedName + ")");
	}
}
