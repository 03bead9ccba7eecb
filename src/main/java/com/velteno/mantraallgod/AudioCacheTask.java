package com.velteno.mantraallgod;

/**
 * The type of the screens' audioCacheTask field, which they only ever set to null.
 */
public class AudioCacheTask
{
}
