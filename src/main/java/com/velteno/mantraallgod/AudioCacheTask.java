package com.velteno.mantraallgod;

/**
 * The type of the screens' cache-task field (cacheRefreshTask, cacheManager, playlistHolder),
 * which they only ever set to null.
 */
public class AudioCacheTask
{
}
