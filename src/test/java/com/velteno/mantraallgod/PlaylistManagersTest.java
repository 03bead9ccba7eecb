/*
 * Sends each of four playlist manager services the EXPAND, LOAD, SAVE and CANCEL intents its
 * screen would. Each intent is handled through a direct onHandleIntent call, or onStartCommand for
 * CANCEL, and the test checks the broadcasts the shadow application recorded and the status each
 * manager stores. `intent` and `load` build the per-manager action names and extras, and
 * `broadcasts` drains the recorded broadcasts into short strings. `roundTrip` runs one
 * expand-and-save, load, save cycle against whichever manager's static accessors are passed in as
 * functions. Each manager's current playlist is reached through static methods, so a test sets or
 * clears it before the step that depends on it.
 */
package com.velteno.mantraallgod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each playlist manager started with the intents its screen sends, read back by broadcasts and stored status. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest
{
	private static final String EXTRA = "com.velteno.mantraallgod.PlaylistManager.extra.";
	/**
	 * One day in milliseconds, 24 × 60 × 60 × 1000.
	 */
	private static final long DAY = 86400000L;
	private final Application app = RuntimeEnvironment.getApplication();

	private Intent intent(String n, Class<?> manager, String action)
	{
		// Explicit component plus an action built from the manager's number, e.g.
		// "com.velteno.mantraallgod.Audio69675.PlaylistManager.action.LOAD" for n "69675" and
		// action "LOAD".
		return new Intent("com.velteno.mantraallgod.Audio" + n + ".PlaylistManager.action." + action, null, app, manager);
	}

	private Intent load(String n, Class<?> manager, String filename, long maxAge)
	{
		// A later test expects a maximum age of 0 to let a file older than a day load.
		return intent(n, manager, "LOAD").putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	/** The broadcasts sent since the last call, as "NAME" or "NAME:STATUS" */
	private List<String> broadcasts()
	{
		final List<String> names = new ArrayList<String>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			final String status = i.getStringExtra(EXTRA + "STATUS");
			// The greedy match drops everything up to the last dot, so an action ending in
			// ".PLAYLIST_NOT_LOADED" with status STALE becomes "PLAYLIST_NOT_LOADED:STALE".
			names.add(i.getAction().replaceAll(".*\\.", "") + (status == null ? "" : ":" + status));
		}
		// Clearing makes each call return only what was sent since the previous call, which the
		// exact list comparisons rely on.
		shadowOf(app).clearBroadcastIntents();
		return names;
	}

	private int array(String n, String kind)
	{
		// Looks up the array "Audio<n>_track_<kind>" by name; getIdentifier gives 0 when no such
		// array exists.
		return app.getResources().getIdentifier("Audio" + n + "_track_" + kind, "array", app.getPackageName());
	}

	/** EXPAND and save, LOAD within the maximum age, then SAVE, as the screen sends them. */
	private void roundTrip(String n, Class<?> manager, Consumer<Intent> handle, Consumer<Playlist> setCurrent,
			Supplier<Playlist> current, Supplier<PlaylistStatus> status)
	{
		final String file = "Audio" + n + "_playlist.json";
		// A current playlist carrying the name, modes and owner is set before EXPAND, and the
		// expanded playlist's id is expected to equal this name.
		setCurrent.accept(new Playlist.PlaylistExpander(app).setName("Audio" + n + "/playlist_491596_325493_" + n)
			.setStartMode(Playlist.StartMode.AUTOMATIC).setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL)
			.setRepeatMode(Playlist.RepeatMode.OFF).setOwner("com.velteno.mantraallgod.Audio" + n).build());
		// SAVE_AFTER_EXPANDING makes one EXPAND produce two broadcasts, expanded then saved, and
		// leaves the status SAVED.
		handle.accept(intent(n, manager, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", array(n, "files"))
			.putExtra(EXTRA + "TITLES_RES_ID", array(n, "titles")).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(n, "descriptions"))
			.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(n, "types")).putExtra(EXTRA + "FILENAME", file)
			.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
		assertEquals(PlaylistStatus.SAVED, status.get());
		final Playlist expanded = current.get();
		final String[] titles = app.getResources().getStringArray(array(n, "titles"));
		assertEquals(titles.length, expanded.size());
		// Checking the second title confirms the tracks kept the arrays' order.
		assertEquals(titles[1], expanded.getItem(1).getTitle());
		assertEquals("Audio" + n + "/playlist_491596_325493_" + n, expanded.getId());

		// With the current playlist cleared, anything present after LOAD came from the file.
		setCurrent.accept(null);
		// The file was written moments ago, well within one day, so it loads as FRESH.
		handle.accept(load(n, manager, file, DAY));
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcasts());
		assertEquals(PlaylistStatus.FRESH, status.get());
		final Playlist loaded = current.get();
		assertTrue(loaded.hasSameContent(expanded));
		// The folder is the part of the id before its slash.
		assertEquals("Audio" + n, loaded.getFolder());
		// Holds only if every manager's type array makes the third track a live stream.
		assertTrue(loaded.getItem(2).getSource().isLiveStream());

		// SAVE writes the playlist just loaded back to the same file.
		handle.accept(intent(n, manager, "SAVE").putExtra(EXTRA + "FILENAME", file));
		assertEquals(Arrays.asList("PLAYLIST_SAVED"), broadcasts());
		assertEquals(PlaylistStatus.SAVED, status.get());
	}

	@Test
	public void manager69675RoundTrip()
	{
		// Only create runs; onHandleIntent is then called directly, so each intent is fully
		// handled on the test thread before the next assertion.
		final Audio69675_PlaylistManager m = Robolectric.buildService(Audio69675_PlaylistManager.class).create().get();
		roundTrip("69675", m.getClass(), m::onHandleIntent, Audio69675_PlaylistManager::setCurrentPlaylist,
			Audio69675_PlaylistManager::getCurrentPlaylist, () -> Audio69675_PlaylistManager.getStatus(app));
	}

	@Test
	public void manager69676RoundTrip()
	{
		final Audio69676_PlaylistManager m = Robolectric.buildService(Audio69676_PlaylistManager.class).create().get();
		roundTrip("69676", m.getClass(), m::onHandleIntent, Audio69676_PlaylistManager::setCurrentPlaylist,
			Audio69676_PlaylistManager::getCurrentPlaylist, () -> Audio69676_PlaylistManager.getStatus(app));
	}

	@Test
	public void manager69677RoundTrip()
	{
		final Audio69677_PlaylistManager m = Robolectric.buildService(Audio69677_PlaylistManager.class).create().get();
		// This manager reads its stored status through readStatus rather than getStatus.
		roundTrip("69677", m.getClass(), m::onHandleIntent, Audio69677_PlaylistManager::setCurrentPlaylist,
			Audio69677_PlaylistManager::getCurrentPlaylist, () -> Audio69677_PlaylistManager.readStatus(app));
	}

	@Test
	public void manager69678RoundTrip()
	{
		final Audio69678_PlaylistManager m = Robolectric.buildService(Audio69678_PlaylistManager.class).create().get();
		roundTrip("69678", m.getClass(), m::onHandleIntent, Audio69678_PlaylistManager::setCurrentPlaylist,
			Audio69678_PlaylistManager::getCurrentPlaylist, () -> Audio69678_PlaylistManager.getStatus(app));
	}

	private void writeSaved(String file, long age) throws Exception
	{
		// A saved playlist whose timestamp lies age milliseconds in the past, with a single remote
		// track.
		final String json = "{\"timestamp\":" + (System.currentTimeMillis() - age) + ",\"id\":\"Audio69675/p\",\"name\":\"Audio69675/p\","
			+ "\"tracks\":[{\"uri\":\"http://127.0.0.1:8123/remote.ogg\",\"title\":\"Remote\",\"type\":\"remote\"}]}";
		try (FileOutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE)) {
			out.write(json.getBytes("UTF-8"));
		}
	}

	@Test
	public void loadKeepsToMaximumAgeAndReportsMissingFiles() throws Exception
	{
		final Audio69675_PlaylistManager m = Robolectric.buildService(Audio69675_PlaylistManager.class).create().get();
		final Class<?> c = m.getClass();
		// One day plus an hour old, 90000000 ms against a maximum of 86400000, so the load stops
		// as STALE.
		writeSaved("old.json", DAY + 3600000L);
		m.onHandleIntent(load("69675", c, "old.json", DAY));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"), broadcasts());
		assertEquals(PlaylistStatus.STALE, Audio69675_PlaylistManager.getStatus(app));

		m.onHandleIntent(load("69675", c, "old.json", 0L));
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcasts());
		assertEquals("http://127.0.0.1:8123/remote.ogg", Audio69675_PlaylistManager.getCurrentPlaylist().getTrackUri(0));
		// The remote track read from the file is expected to be cacheable.
		assertTrue(Audio69675_PlaylistManager.getCurrentPlaylist().getItem(0).isCacheable());

		// A missing file reports NOT_FOUND; an empty file name instead comes as an ERROR
		// broadcast.
		m.onHandleIntent(load("69675", c, "none.json", DAY));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), broadcasts());
		m.onHandleIntent(load("69675", c, "", DAY));
		assertEquals(Arrays.asList("ERROR:ERROR_LOADING"), broadcasts());
		// JSON cut off after its first key is reported as PLAYLIST_NOT_LOADED with ERROR_LOADING.
		try (FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
			out.write("{\"tracks\":".getBytes("UTF-8"));
		}
		m.onHandleIntent(load("69675", c, "bad.json", DAY));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), broadcasts());
	}

	@Test
	public void cancelEndsTheLoadAsCancelled() throws Exception
	{
		final Audio69677_PlaylistManager m = Robolectric.buildService(Audio69677_PlaylistManager.class).create().get();
		// Age 0 makes the file fresh, so only the cancel keeps it from loading.
		writeSaved("Audio69677_playlist.json", 0L);
		Audio69677_PlaylistManager.setCurrentPlaylist(null);
		// CANCEL comes in through onStartCommand before the LOAD is handled, and the LOAD is then
		// reported as cancelled.
		m.onStartCommand(intent("69677", m.getClass(), "CANCEL"), 0, 1);
		m.onHandleIntent(load("69677", m.getClass(), "Audio69677_playlist.json", DAY));
		assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), broadcasts());
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio69677_PlaylistManager.readStatus(app));
		// The current playlist stays null, so nothing from the file was kept.
		assertEquals(null, Audio69677_PlaylistManager.getCurrentPlaylist());
	}

	/** CANCEL, then an EXPAND still handed on from the queue: reported once, as cancelled. */
	private void cancelThenExpand(String n, android.app.Service m, Consumer<Intent> handle, Consumer<Playlist> setCurrent,
			Supplier<PlaylistStatus> status)
	{
		// A current playlist is set for EXPAND to work on; the EXPAND carries no array ids, yet
		// only the cancellation is reported.
		setCurrent.accept(new Playlist.PlaylistExpander(app).setName("Audio" + n + "/p").build());
		m.onStartCommand(intent(n, m.getClass(), "CANCEL"), 0, 1);
		handle.accept(intent(n, m.getClass(), "EXPAND"));
		assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), broadcasts());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status.get());
	}

	@Test
	public void cancelEndsALaterExpandAsCancelled()
	{
		final Audio69675_PlaylistManager m5 = Robolectric.buildService(Audio69675_PlaylistManager.class).create().get();
		cancelThenExpand("69675", m5, m5::onHandleIntent, Audio69675_PlaylistManager::setCurrentPlaylist, () -> Audio69675_PlaylistManager.getStatus(app));
		final Audio69676_PlaylistManager m6 = Robolectric.buildService(Audio69676_PlaylistManager.class).create().get();
		cancelThenExpand("69676", m6, m6::onHandleIntent, Audio69676_PlaylistManager::setCurrentPlaylist, () -> Audio69676_PlaylistManager.getStatus(app));
		final Audio69677_PlaylistManager m7 = Robolectric.buildService(Audio69677_PlaylistManager.class).create().get();
		cancelThenExpand("69677", m7, m7::onHandleIntent, Audio69677_PlaylistManager::setCurrentPlaylist, () -> Audio69677_PlaylistManager.readStatus(app));
		final Audio69678_PlaylistManager m8 = Robolectric.buildService(Audio69678_PlaylistManager.class).create().get();
		cancelThenExpand("69678", m8, m8::onHandleIntent, Audio69678_PlaylistManager::setCurrentPlaylist, () -> Audio69678_PlaylistManager.getStatus(app));
	}

	private void storeStatus(String n, PlaylistStatus status)
	{
		// The same preferences file and STATUS key that the status helpers read; commit writes at
		// once, so the next read sees the value.
		app.getSharedPreferences("com.velteno.mantraallgod.Audio" + n + ".PlaylistManager", Context.MODE_PRIVATE)
			.edit().putString("STATUS", status.name()).commit();
	}

	@Test
	public void statusHelpersReadTheStoredStatus()
	{
		// With nothing stored, the status is UNKNOWN.
		assertEquals(PlaylistStatus.UNKNOWN, Audio69678_PlaylistManager.getStatus(app));
		storeStatus("69675", PlaylistStatus.EXPANDING);
		// EXPANDING counts for the expanding helper and for both combined helpers.
		assertTrue(Audio69675_PlaylistManager.isExpanding(app) && Audio69675_PlaylistManager.isLoadingOrExpanding(app)
			&& Audio69675_PlaylistManager.isSavingOrExpanding(app));
		storeStatus("69676", PlaylistStatus.LOADING);
		assertTrue(Audio69676_PlaylistManager.isLoading(app));
		// LOADING counts as neither saving nor expanding.
		assertFalse(Audio69676_PlaylistManager.isSaving(app) || Audio69676_PlaylistManager.isExpanding(app));
		storeStatus("69677", PlaylistStatus.SAVING);
		// SAVING counts for saving-or-expanding but not for loading-or-expanding.
		assertTrue(Audio69677_PlaylistManager.isSavingOrExpanding(app));
		assertFalse(Audio69677_PlaylistManager.isLoadingOrExpanding(app));
	}
}
