package com.velteno.mantraallgod;

/** Where tracks are played from. */
public enum PlaybackSource
{
	STREAM
}
