package com.velteno.mantraallgod;

/** The cache settings. The app has no settings screen for them, so they are fixed. */
final class CachePreferences {
	static boolean isEnabled() {
		return true;
	}

	/** A cached entry whose file is still on disk stays cached when the screens refresh. */
	static boolean keepExistingFiles() {
		return true;
	}

	/** Queued entries are not downloaded by the screens' refresh on their own. */
	static boolean autoDownloadQueued() {
		return false;
	}
}
