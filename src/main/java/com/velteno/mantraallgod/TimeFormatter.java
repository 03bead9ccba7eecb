package com.velteno.mantraallgod;

/**
 * Formats a track time in milliseconds (the unit of AudioService's position and duration) as
 * m:ss, or h:mm:ss from an hour on.
 */
public class TimeFormatter
{
	public static String format(int millis)
	{
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		seconds %= 60;
		if (hours > 0)
			return String.format("%d:%02d:%02d", hours, minutes, seconds);
		return String.format("%d:%02d", minutes, seconds);
	}
}
