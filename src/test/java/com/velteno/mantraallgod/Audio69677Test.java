/*
 * Robolectric tests that launch Audio69677 through a ScreenTestSupport host and check what it
 * shows and plays after taps, button clicks, options picks and context-menu picks. Most tests
 * first call start(), which saves the screen's playlist through the host and then launches the
 * activity. Assertions then read rows, the player state in host.audio, views, toasts, dialogs or
 * shared preferences. Track-info tests feed a stream statistics page through host.serve and media
 * tags through ShadowMediaMetadataRetriever before asking for the dialog, and the @After step
 * closes the host after every test.
 */
package com.velteno.mantraallgod;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Screen Audio69677 driven as its user does; the host's part is ScreenTestSupport. */
@RunWith(RobolectricTestRunner.class)
public class Audio69677Test {
	/**
	 * Expected playlist name: listShowsItsTracksLoadedByItsManager compares host.audio's playlist
	 * name with it, and the missing-asset test passes it as both name arguments of the playlist it
	 * saves.
	 */
	private static final String NAME = "Audio69677/playlist_491596_325493_69677";
	private final ScreenTestSupport host = new ScreenTestSupport();
	/**
	 * Playlist written by start(); tests use its track 3 URI to key remote tags, a player
	 * exception and the expected context-menu share text.
	 */
	private Playlist saved;
	/**
	 * Set by launch(): the controller is passed to host calls that need the activity's lifecycle,
	 * while screen and list serve views and rows.
	 */
	private ActivityController<Audio69677> controller;
	private Audio69677 screen;
	private ListView list;

	@After
	public void tearDown() {
		host.close();
	}

	/** Starts the screen on its saved playlist, whose remote and live tracks are on the local server. */
	private void start() throws Exception {
		// Saving comes first because the activity reads its playlist while it is launched, as the
		// missing-asset test shows by saving its own file before launch().
		saved = host.savePlaylist("Audio69677");
		launch();
	}

	private void launch() {
		controller = host.launch(Audio69677.class);
		screen = controller.get();
		list = screen.getListView();
		ScreenTestSupport.rows(list);
	}

	private void contextMenu(int row, String item) {
		// The host settles after the pick so the caller can assert on the toasts and dialogs the
		// chosen entry led to.
		ScreenTestSupport.contextMenu(list, row, item);
		host.settle();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private String playing() {
		// Joins state and now-playing text into strings such as "Playing High tone" or "Paused Low
		// tone", so one assert checks both.
		return host.audio.getState() + " " + host.audio.getNowPlayingText();
	}

	private int drawable(int id) {
		// Gives the resource id the ImageView's drawable was created from, so an indicator's look
		// can be compared with R.drawable ids.
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void listShowsItsTracksLoadedByItsManager() throws Exception {
		start();
		// Rows follow the saved playlist's order, and item 3's URI must equal the saved track 3,
		// so the adapter holds the loaded items rather than copies of the arrays.
		assertEquals(Arrays.asList("Low tone", "High tone", "Live stream", "Remote tone"), ScreenTestSupport.rows(list));
		assertEquals(saved.getTrackUri(3), ((AudioItem) list.getAdapter().getItem(3)).getUri());
		assertEquals(NAME, host.audio.getPlaylist().getName());
		assertEquals(PlaylistStatus.SAVED, Audio69677_PlaylistManager.readStatus(screen));
	}

	@Test
	public void tappingARowPlaysIt() throws Exception {
		start();
		host.tap(list, 1);
		assertEquals("Playing High tone", playing());
		assertEquals("High tone", text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		// 0:10 is High tone's total length shown as m:ss.
		assertEquals("0:10", text(R.id.time_total));
	}

	@Test
	public void pauseThenPlayResumes() throws Exception {
		start();
		host.tap(list, 0);
		host.play(1500);
		host.click(screen, R.id.pause);
		assertEquals("Paused Low tone", playing());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		host.click(screen, R.id.play);
		assertEquals("Playing Low tone", playing());
		// The resumed position must be 1500 within 100, so pausing kept the place instead of
		// restarting.
		assertEquals(1500, host.audio.getPosition(), 100);
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		host.click(screen, R.id.pause);
		assertFalse(host.blinksAfterLeaving(controller, screen.findViewById(R.id.time_current)));
	}

	@Test
	public void leavingBeforeThePlayerConnectsReleasesTheBinding() {
		// Needs no start(); the test passes only when the collection the host returns is empty.
		assertTrue(host.leaveBeforeConnected(Audio69677.class).isEmpty());
	}

	@Test
	public void nextAndPreviousChangeTrack() throws Exception {
		start();
		host.tap(list, 0);
		// From row 0, next plays row 1 and previous returns to row 0, with the title following.
		host.click(screen, R.id.next);
		assertEquals("Playing High tone", playing());
		assertEquals("High tone", text(R.id.track_title));
		host.click(screen, R.id.prev);
		assertEquals("Playing Low tone", playing());
	}

	@Test
	public void shuffleAndRepeatFromIndicatorsAndSubmenusAreStoredWithTheOtherScreens() throws Exception {
		start();
		// The preferences file carries the AudioActivity name, not this screen's, so the modes set
		// here land in the same store the other screens read.
		SharedPreferences prefs = host.app.getSharedPreferences("com.velteno.mantraallgod.AudioActivity", 0);
		// The first click on each indicator box turns shuffle on and repeat to one track, each
		// giving a toast, a new indicator image and a stored preference value.
		host.click(screen, R.id.indicator_shuffle_box);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_indicator_shuffle_on, drawable(R.id.indicator_shuffle));
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		host.click(screen, R.id.indicator_repeat_box);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_indicator_repeat_one, drawable(R.id.indicator_repeat));
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));

		// The submenus set modes directly: repeat all, then shuffle off; REPEAT_MODE must still
		// read ALL_TRACKS after the shuffle change, so changing one mode leaves the other stored
		// value alone.
		host.select(screen, R.id.repeat_mode_all);
		assertEquals(R.drawable.ic_indicator_repeat_all, drawable(R.id.indicator_repeat));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
		host.select(screen, R.id.shuffle_mode_off);
		assertEquals(R.drawable.ic_indicator_shuffle_off, drawable(R.id.indicator_shuffle));
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
	}

	@Test
	public void seekBarSeeks() throws Exception {
		start();
		host.tap(list, 0);
		host.play(1000);
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		// A max of 10000 with 6000 shown as 0:06 means the bar counts milliseconds: 6000 ms is 6
		// s.
		assertEquals(10000, bar.getMax());
		// The listener is called directly with fromUser true, as a drag by the user would call it.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 6000, true);
		host.settle();
		assertEquals(6000, host.audio.getPosition());
		assertEquals("0:06", text(R.id.time_current));
	}

	@Test
	public void stopFromTheMenu() throws Exception {
		start();
		host.tap(list, 0);
		host.play(2000);
		// Stop from the menu resets the screen: play button back, current time 0:00 and an empty
		// title.
		host.select(screen, R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, host.audio.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("", text(R.id.track_title));
	}

	@Test
	public void shareFromTheActionBarAndTheOverflow() throws Exception {
		host.addShareTarget("Chat");
		start();
		host.tap(list, 1);
		((ViewGroup) ScreenTestSupport.optionsMenu(screen).findItem(R.id.share).getActionView()).getChildAt(1).performClick();
		PopupMenu targets = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(targets).getOnMenuItemClickListener().onMenuItemClick(targets.getMenu().getItem(0));
		assertEquals("Listening to High tone", host.shared());
		// The overflow share item gives the same text, without the track URI that the context-menu
		// share appends.
		host.select(screen, R.id.share);
		assertEquals("Listening to High tone", host.shared());
	}

	@Test
	public void refreshExpandsTheListFromItsArrays() throws Exception {
		start();
		host.select(screen, R.id.refresh);
		// Refresh must leave the item with no action view, keep the four rows, take row 3's URI
		// from the Audio69677_track_files array and end with the playlist SAVED.
		assertNull(ScreenTestSupport.optionsMenu(screen).findItem(R.id.refresh).getActionView());
		assertEquals(Arrays.asList("Low tone", "High tone", "Live stream", "Remote tone"), ScreenTestSupport.rows(list));
		assertEquals(screen.getResources().getStringArray(R.array.Audio69677_track_files)[3],
				((AudioItem) list.getAdapter().getItem(3)).getUri());
		assertEquals(PlaylistStatus.SAVED, Audio69677_PlaylistManager.readStatus(screen));
	}

	@Test
	public void goToCurrentTrack() throws Exception {
		start();
		host.select(screen, R.id.goto_current_track);
		// With nothing playing, the command only shows a toast.
		assertEquals("No track of this list is playing", ShadowToast.getTextOfLatestToast());
		host.tap(list, 1);
		// Moving the selection to row 3 and clearing toasts lets the asserts show the command
		// moved it back to the playing row 1 without any toast.
		list.setSelection(3);
		ShadowToast.reset();
		host.select(screen, R.id.goto_current_track);
		assertEquals(1, list.getSelectedItemPosition());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	/** Long-presses row, asks for its info and returns the info dialog once shown. */
	private Dialog trackInfo(int row) {
		// A dialog left from an earlier call is closed with its positive button first; otherwise
		// the wait below could end at once on the old info dialog's title view.
		Dialog shown = ShadowDialog.getLatestDialog();
		if (shown != null)
			((AlertDialog) shown).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		contextMenu(row, "Track info");
		// The wait ends when the latest dialog has a title_text view, meaning the info dialog has
		// replaced the progress dialog.
		host.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
		return ShadowDialog.getLatestDialog();
	}

	private static String field(Dialog dialog, int id) {
		// Returns null for a view that isn't VISIBLE, so asserts can tell a hidden field from one
		// showing empty text.
		TextView view = (TextView) dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void trackInfoForALiveStreamAnAssetAndARemoteFile() throws Exception {
		start();
		// Going by the expected text, the page's 12, 40, 500, 9 and 128 become listeners, peak,
		// maximum, unique listeners and kbps, and the trailing text follows the title after a
		// blank line.
		host.serve("/7.html", "<body>12,1,40,500,9,128,Om Namah</body>".getBytes("UTF-8"));
		Dialog live = trackInfo(2);
		assertEquals("Live stream\n\nOm Namah", field(live, R.id.title_text));
		assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 500\nBitrate: 128 kbps",
				field(live, R.id.shoutcast_text));
		// For a stream the tag fields stay hidden and shoutcast_text is shown; for the asset below
		// it is the other way round.
		assertNull(field(live, R.id.artist_text));
		assertEquals("A live stream", field(live, R.id.description_text));

		// Tags are registered on the data source named asset, and row 0's dialog then shows all
		// three.
		DataSource asset = DataSource.toDataSource("asset");
		ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Anuradha");
		ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ALBUM, "Mantras");
		ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "2012");
		Dialog low = trackInfo(0);
		assertEquals("Low tone", field(low, R.id.title_text));
		assertEquals("Anuradha Mantras 2012", field(low, R.id.artist_text) + " " + field(low, R.id.album_text) + " " + field(low, R.id.year_text));
		assertNull(field(low, R.id.shoutcast_text));
		assertEquals("A short low placeholder tone", field(low, R.id.description_text));

		// Remote tags are keyed by the saved track URI; only artist is given, so year stays
		// hidden.
		ShadowMediaMetadataRetriever.addMetadata(saved.getTrackUri(3), METADATA_KEY_ARTIST, "Jagjit");
		Dialog remote = trackInfo(3);
		assertEquals("Remote tone", field(remote, R.id.title_text));
		assertEquals("Jagjit", field(remote, R.id.artist_text));
		assertNull(field(remote, R.id.year_text));
	}

	@Test
	public void trackInfoOfAMissingAssetSaysSoAndClosesTheProgress() throws Exception {
		// Saves a one-track playlist, naming an asset file that doesn't exist, under the screen's
		// playlist file name, then launches without start() so that playlist is loaded.
		new Playlist.PlaylistLoader(new Playlist(NAME, NAME,
				new ArrayList<>(Arrays.asList(new AudioItem("missing.ogg", "Missing", "", "asset"))))).save(host.app, "Audio69677_playlist.json");
		launch();
		contextMenu(0, "Track info");
		assertEquals("The track file is missing", ShadowToast.getTextOfLatestToast());
		Dialog progress = ShadowDialog.getLatestDialog(); // removed: dismissed
		// The latest dialog must be the progress dialog, already hidden, since no info dialog
		// followed the failed lookup.
		assertTrue(progress instanceof ProgressDialog);
		assertFalse(progress.isShowing());
	}

	@Test
	public void trackInfoOfALiveStreamWhoseServerIsDownSaysSo() throws Exception {
		start();
		host.close(); // the stream's statistics cannot be read
		contextMenu(2, "Track info");
		// Waits until the latest dialog is hidden; it must still be the progress dialog, so the
		// failure shows only a toast.
		host.await(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ringtoneNotificationAndAlarmSound() throws Exception {
		// Registers SetRingtoneServiceTest's MediaProvider under the media store authority so
		// setting a sound has a content provider to write to.
		Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
		start();
		contextMenu(0, "Set as ringtone");
		assertEquals("Low tone is now your ringtone", ShadowToast.getTextOfLatestToast());
		contextMenu(1, "Set as notification sound");
		assertEquals("High tone is now your notification sound", ShadowToast.getTextOfLatestToast());
		contextMenu(0, "Set as alarm sound");
		assertEquals("Low tone is now your alarm sound", ShadowToast.getTextOfLatestToast());
		// Each of the three default sound types must now hold a URI.
		for (int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM })
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
		contextMenu(2, "Set as alarm sound");
		// A live stream is refused with a toast instead of being set.
		assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareFromTheContextMenu() throws Exception {
		start();
		contextMenu(3, "Share");
		// The context-menu share appends the track's URI after the title.
		assertEquals("Listening to Remote tone " + saved.getTrackUri(3), host.shared());
	}

	@Test
	public void playerErrorIsShownAsTheTitle() throws Exception {
		start();
		// Makes the player throw an IOException for row 3's data source, so tapping it must leave
		// playback Stopped and put the error in the title.
		ShadowMediaPlayer.addException(DataSource.toDataSource(saved.getTrackUri(3)), new IOException("unsupported"));
		host.tap(list, 3);
		assertEquals(AudioService.PlaybackState.Stopped, host.audio.getState());
		assertEquals("Unable to play Remote tone", text(R.id.track_title));
	}
}
