package com.velteno.mantraallgod;

import android.graphics.Color;

public class ColorUtils
{
	/** Parses "#rrggbb" or "#aarrggbb"; throws IllegalArgumentException for anything else. */
	public static int parseColor(String color)
	{
		return Color.parseColor(color);
	}
}
