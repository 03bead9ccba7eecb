package com.velteno.mantraallgod;

import android.content.Context;
import android.preference.PreferenceManager;

public class PodcastPreferences
{
	static final String KEY_PLAYBACK_SOURCE = "playback_source";

	/** The playback source stored in the default preferences, STREAM when none. */
	public static PlaybackSource getPlaybackSource(Context context)
	{
		return PlaybackSource.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_PLAYBACK_SOURCE, PlaybackSource.STREAM.name()));
	}
}
