package com.velteno.mantraallgod;

/**
 * Formats a track time in seconds (the unit of AudioService's position and duration) as m:ss, or
 * h:mm:ss from an hour on.
 */
public class TimeFormatter
{
	public static String format(int seconds)
	{
		if (seconds < 0)
			seconds = 0;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		int secs = seconds % 60;
		if (hours > 0)
			return String.format("%d:%02d:%02d", hours, minutes, secs);
		return String.format("%d:%02d", minutes, secs);
	}
}
