/*
 * Drives the Audio69675 screen through a ScreenTestSupport host as a user would. Each test
 * launches the activity and taps rows, clicks buttons or picks menu items. It then asserts on the
 * host's AudioService (host.audio) and on the screen's views, toasts, dialogs and shared texts.
 * The host is made anew for each test and closed after it; start sets controller and screen, which
 * stop and the rotation test later replace. playing, indicator, image and info turn what is shown
 * into strings or drawable ids that the tests compare with fixed expectations.
 */
package com.velteno.mantraallgod;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Screen Audio69675 driven as its user does; ScreenTestSupport is the host's part. */
@RunWith(RobolectricTestRunner.class)
public class Audio69675Test {
	/**
	 * The four shipped titles in row order, joined the same way rows() joins them.
	 */
	private static final String TITLES = "Low tone, High tone, Live stream, Remote tone";
	/**
	 * JUnit builds a fresh instance for each test, so each test gets its own host, which tearDown
	 * closes.
	 */
	private final ScreenTestSupport host = new ScreenTestSupport();
	private ActivityController<Audio69675> controller;
	private Audio69675 screen;

	@After
	public void tearDown() {
		host.close();
	}

	private void start() {
		controller = host.launch(Audio69675.class);
		screen = controller.get();
	}

	private void stop() {
		// Takes the lifecycle down in order to destroy, then settles the host so that whatever the
		// screen starts on leaving, such as saving its list, has finished before the next start.
		controller.pause().stop().destroy();
		host.settle();
	}

	private ListView list() {
		return screen.getListView();
	}

	private String rows() {
		return String.join(", ", ScreenTestSupport.rows(list()));
	}

	private View view(int id) {
		return screen.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private int image(int id) {
		// The resource id the ImageView's drawable was created from, read through its Robolectric
		// shadow, so it can be compared with R.drawable constants.
		return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
	}

	/** The row's indicator, 0 when it shows none. */
	private int indicator(int row) {
		// The result is discarded; the call is made only for its effect on the list before a row
		// view is read by position.
		ScreenTestSupport.rows(list());
		View v = list().getChildAt(row).findViewById(R.id.row_indicator);
		// A hidden indicator maps to 0, which no drawable resource id equals.
		return v.getVisibility() == View.VISIBLE ? shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() : 0;
	}

	private Menu menu() {
		return ScreenTestSupport.optionsMenu(screen);
	}

	private void context(int row, String item) {
		ScreenTestSupport.contextMenu(list(), row, item);
		host.settle();
	}

	private String playing() {
		// The state name and the shown title, e.g. "Playing High tone"; after a stop the title is
		// empty, which gives "Stopped ".
		return host.audio.getState() + " " + text(R.id.track_title);
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void listShowsTheShippedTracksExpandedThenLoaded() throws Exception {
		start(); // no saved list: LOAD finds none, then EXPAND and SAVE
		assertEquals(TITLES, rows());
		assertEquals(PlaylistStatus.SAVED, Audio69675_PlaylistManager.getStatus(screen));
		stop();
		// savePlaylist returns the playlist saved under the screen's name. The second start must
		// load it, so row 3 carries the same URI as its fourth track.
		Playlist saved = host.savePlaylist("Audio69675");
		start();
		assertEquals(TITLES, rows());
		assertEquals(saved.getTrackUri(3), ((PlaylistAdapter) list().getAdapter()).getItem(3).getUri());
	}

	/** Arrays without a remote file, as a screen that ships only assets and streams has. */
	@Implements(Playlist.class)
	public static class NoRemoteTracks {
		@Implementation
		public static boolean isExpandable(Context context, int types, int files) {
			return false;
		}
	}

	/**
	 * Robolectric only shadows instrumented classes, so the app's Playlist class is listed for
	 * NoRemoteTracks to take effect.
	 */
	@Test
	@Config(shadows = NoRemoteTracks.class, instrumentedPackages = "com.velteno.mantraallgod.Playlist")
	public void listShowsTheShippedTracksDirectly() {
		start();
		assertEquals(TITLES, rows());
		assertEquals(PlaylistStatus.UNKNOWN, Audio69675_PlaylistManager.getStatus(screen));
		assertNull(menu().findItem(R.id.refresh));
	}

	@Test
	public void tappingARowPlaysIt() {
		start();
		host.tap(list(), 1);
		assertEquals("Playing High tone", playing());
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		assertEquals(View.GONE, view(R.id.play).getVisibility());
		assertEquals(R.drawable.ic_row_playing, indicator(1));
		// The tone is 10000 ms long: 10 s gives 0 minutes and 10 seconds, so the total reads
		// "0:10".
		assertEquals("0:10", text(R.id.time_total));
		host.play(2500);
		// 2500 ms is 2 whole seconds, so the shown time is "0:02".
		assertEquals("0:02", text(R.id.time_current));
		SeekBar seekBar = (SeekBar) view(R.id.seekbar);
		assertTrue(seekBar.isEnabled());
		assertEquals(10000, seekBar.getMax());
		assertEquals(2000, seekBar.getProgress(), 100); // as the time showed it last
	}

	@Test
	public void pauseAndPlay() {
		start();
		host.tap(list(), 0);
		host.play(1000);
		host.click(screen, R.id.pause);
		assertEquals("Paused Low tone", playing());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		// Recorded so the next check compares against the visibility before the wait, not against
		// a fixed value.
		int shown = view(R.id.time_current).getVisibility();
		host.play(500); // the time blinks
		assertNotEquals(shown, view(R.id.time_current).getVisibility());
		int position = host.audio.getPosition();
		host.click(screen, R.id.play);
		assertEquals("Playing Low tone", playing());
		// Resuming continues from the paused position, within 100 ms, rather than from the start
		// of the track.
		assertEquals(position, host.audio.getPosition(), 100);
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		host.click(screen, R.id.pause);
		// After a pause the time blinks; once the screen is left, the blinking must have stopped.
		assertFalse(host.blinksAfterLeaving(controller, view(R.id.time_current)));
	}

	@Test
	public void leavingBeforeThePlayerConnectsReleasesTheBinding() {
		assertTrue(host.leaveBeforeConnected(Audio69675.class).isEmpty());
	}

	@Test
	public void previousAndNext() {
		start();
		host.click(screen, R.id.next); // from no current track, the first one
		assertEquals("Playing Low tone", playing());
		host.click(screen, R.id.next);
		assertEquals("Playing High tone", playing());
		assertEquals(R.drawable.ic_row_playing, indicator(1));
		host.click(screen, R.id.prev);
		assertEquals("Playing Low tone", playing());
		host.click(screen, R.id.pause); // while paused, the service moves on as well
		host.click(screen, R.id.next);
		assertEquals("Playing High tone", playing());
	}

	@Test
	public void returningToTheScreenWhileItsListPlaysOn() {
		// The live stream is given media info of 10000 ms so the shadow player can take it when
		// playback moves on to it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8000/live"), new ShadowMediaPlayer.MediaInfo(10000, 0));
		start();
		host.tap(list(), 0);
		controller.pause().stop(); // Home: the list is saved
		host.settle();
		// Ten seconds pass with the screen stopped; the indicator check below shows this is enough
		// for playback to move from row 0 to row 1.
		host.play(10000);
		controller.restart().start().resume(); // the saved list is reloaded and handed over
		host.settle();
		assertEquals(R.drawable.ic_row_playing, indicator(1));
		assertEquals(0, indicator(0));
		host.click(screen, R.id.pause);
		host.click(screen, R.id.play);
		assertEquals("Playing High tone", playing());
		// Another 10000 ms takes the high tone to its end, so the live stream follows.
		host.play(10000);
		assertEquals("Playing Live stream", playing());
	}

	@Test
	public void playStartsThisListsMarkedTrackWhileAnotherScreensListPlays() {
		// Audio69676 plays its own list before this screen starts, so this screen opens while
		// another list plays.
		ActivityController<Audio69676> other = host.launch(Audio69676.class);
		host.tap(other.get().getListView(), 1); // High tone
		other.pause().stop();
		host.settle();
		start();
		host.click(screen, R.id.next);
		// Play must start row 0, which next marked, and not resume the other list's track.
		host.click(screen, R.id.play);
		assertEquals("Playing Low tone", playing());
		assertEquals(R.drawable.ic_row_playing, indicator(0));
	}

	@Test
	public void aTrackPickedInShuffleStartsTheShuffledOrder() {
		// Both URL tracks get media info so that each of the four tracks can be played in the
		// shuffled order.
		for (String url : new String[] { "http://localhost:8000/live", "http://localhost:8000/remote_tone.ogg" })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10000, 0));
		start();
		host.click(screen, R.id.indicator_shuffle_box);
		host.tap(list(), 2);
		List<String> played = new ArrayList<>(Arrays.asList(playing()));
		// Clicks next until a track comes round again, so each distinct track is collected once.
		for (host.click(screen, R.id.next); !played.contains(playing()); host.click(screen, R.id.next))
			played.add(playing());
		assertEquals("Playing Live stream", played.get(0));
		assertEquals(4, played.size()); // each once, the picked one first
	}

	@Test
	public void shuffleAndRepeatFromIndicatorsAndMenusKeptAcrossARestart() {
		start();
		host.click(screen, R.id.indicator_shuffle_box);
		assertEquals("Shuffle is on", toast());
		assertEquals(R.drawable.ic_indicator_shuffle_on, image(R.id.indicator_shuffle));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
		// Each click on the repeat box moves one step: one track, all tracks, then off again, so
		// three clicks return to where they began.
		String[] toasts = { "Repeating the current track", "Repeating all tracks", "Repeat is off" };
		int[] images = { R.drawable.ic_indicator_repeat_one, R.drawable.ic_indicator_repeat_all, R.drawable.ic_indicator_repeat_off };
		for (int i = 0; i < 3; i++) {
			host.click(screen, R.id.indicator_repeat_box);
			assertEquals(toasts[i], toast());
			assertEquals(images[i], image(R.id.indicator_repeat));
		}
		// The menu items set the modes directly; they must also update the indicators and be kept
		// across the restart below.
		host.select(screen, R.id.shuffle_mode_off);
		host.select(screen, R.id.repeat_mode_all);
		assertEquals(R.drawable.ic_indicator_shuffle_off, image(R.id.indicator_shuffle));
		assertEquals(R.drawable.ic_indicator_repeat_all, image(R.id.indicator_repeat));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
		stop();
		start();
		assertEquals(R.drawable.ic_indicator_shuffle_off, image(R.id.indicator_shuffle));
		assertEquals(R.drawable.ic_indicator_repeat_all, image(R.id.indicator_repeat));
		assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
	}

	@Test
	public void seekingWithTheSeekBar() {
		start();
		host.tap(list(), 0);
		SeekBar seekBar = (SeekBar) view(R.id.seekbar);
		for (int i = 0; i < 8; i++) // each step is a twentieth of the track
			seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		host.settle();
		// Eight steps of 10000 / 20 = 500 ms make 4000 ms, which shows as "0:04".
		assertEquals(4000, host.audio.getPosition());
		assertEquals("0:04", text(R.id.time_current));
	}

	@Test
	public void stopFromTheMenu() {
		start();
		host.tap(list(), 1);
		host.play(3000);
		host.select(screen, R.id.stop);
		assertEquals("Stopped ", playing());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		// A stop resets both the shown time and the seek bar to zero.
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(0, ((SeekBar) view(R.id.seekbar)).getProgress());
	}

	@Test
	public void shareFromTheActionBarAndTheOverflow() {
		host.addShareTarget("Chat");
		start();
		host.tap(list(), 1);
		((ViewGroup) menu().findItem(R.id.share).getActionView()).getChildAt(0).performClick();
		assertEquals("Listening to High tone", host.shared());
		host.tap(list(), 0);
		host.select(screen, R.id.share); // the overflow item shares what plays now
		assertEquals("Listening to Low tone", host.shared());
	}

	@Test
	public void theShareButtonFollowsPicksMadeOnAnotherScreen() {
		host.addShareTarget("Chat");
		host.addShareTarget("Mail");
		start();
		// Taken before the other screen changes the choice; the same button must pick up Mail
		// afterwards.
		View button = ((ViewGroup) menu().findItem(R.id.share).getActionView()).getChildAt(0);
		assertEquals("Chat", button.getContentDescription());
		Audio69676 other = host.launch(Audio69676.class).get();
		((ViewGroup) ScreenTestSupport.optionsMenu(other).findItem(R.id.share).getActionView()).getChildAt(1).performClick();
		PopupMenu targets = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(targets).getOnMenuItemClickListener().onMenuItemClick(targets.getMenu().getItem(1)); // Mail
		host.shared();
		assertEquals("Mail", button.getContentDescription());
		button.performClick();
		// The click then starts the activity of the Mail target.
		assertEquals("com.example.mail", shadowOf(host.app).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void refreshReExpandsTheListWithTheSpinner() {
		start();
		// While the refresh runs, its menu item shows a ProgressBar as its action view; the view
		// is removed once the host settles.
		assertTrue(menu().performIdentifierAction(R.id.refresh, 0));
		assertTrue(((ViewGroup) menu().findItem(R.id.refresh).getActionView()).getChildAt(0) instanceof ProgressBar);
		host.settle();
		assertNull(menu().findItem(R.id.refresh).getActionView());
		// After the re-expansion, the rows and the SAVED status are the same as after the first
		// start.
		assertEquals(TITLES, rows());
		assertEquals(PlaylistStatus.SAVED, Audio69675_PlaylistManager.getStatus(screen));
	}

	@Test
	public void goToCurrentTrack() {
		start();
		host.tap(list(), 3);
		host.select(screen, R.id.goto_current_track);
		// The list selects the row that plays, row 3, and no toast appears because a track of this
		// list is playing.
		assertEquals(3, list().getSelectedItemPosition());
		assertNull(toast());
	}

	/** Chooses Track info on row and returns what the info dialog shows. */
	private String info(int row) {
		context(row, "Track info");
		// A progress dialog can be showing first (see trackInfoWithoutDetails), so the wait ends
		// only when a showing dialog has the title view.
		host.await(() -> infoDialog() != null);
		return shown();
	}

	private Dialog infoDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Returns null when there is no dialog, when it is closed, or when it has no title_text,
		// which tells the info dialog apart from the progress dialog.
		return d != null && d.isShowing() && d.findViewById(R.id.title_text) != null ? d : null;
	}

	private String shown() {
		String s = ((TextView) infoDialog().findViewById(R.id.title_text)).getText().toString();
		// Each field adds a "|" and its text, empty when hidden, so positions stay fixed:
		// title|artist|album|year|stream|description.
		for (int id : new int[] { R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text }) {
			TextView v = (TextView) infoDialog().findViewById(id);
			s += "|" + (v.getVisibility() == View.VISIBLE ? v.getText() : "");
		}
		return s;
	}

	@Test
	public void trackInfoForAnAssetARemoteFileAndALiveStreamSurvivesRotation() throws Exception {
		Playlist saved = host.savePlaylist("Audio69675");
		// The live track's info reads statistics from /7.html on the host's server. The expected
		// text takes listeners 12, peak 40, maximum 500, unique 9 and bitrate 128 from this line,
		// and shows its last field under the title.
		host.serve("/7.html", "<body>12,1,40,500,9,128,Om Namah Shivaya</body>".getBytes("UTF-8"));
		DataSource asset = DataSource.toDataSource("asset");
		// Asset rows are read from the source keyed "asset". Artist and year are set but album is
		// not, so row 0 shows an empty album slot.
		ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Anuradha");
		ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "2012");
		// The remote track's metadata is keyed by its URI in the saved list.
		ShadowMediaMetadataRetriever.addMetadata(saved.getTrackUri(3), METADATA_KEY_ALBUM, "Bhajans");
		start();
		assertEquals("Low tone|Anuradha||2012||A short low placeholder tone", info(0));
		((AlertDialog) infoDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		assertEquals("Remote tone||Bhajans|||A placeholder tone fetched by its URL", info(3));
		((AlertDialog) infoDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		String live = "Live stream\n\nOm Namah Shivaya||||Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\n"
				+ "Maximum listeners: 500\nBitrate: 128 kbps|A live stream";
		assertEquals(live, info(2));
		// Recreating the activity replaces the instance, so screen is fetched again; the info
		// dialog must come back showing the same text.
		controller.recreate();
		screen = controller.get();
		host.settle();
		assertEquals(live, shown());
	}

	@Test
	public void ringtoneNotificationAndAlarmSoundFromTheContextMenu() {
		// SetRingtoneServiceTest's MediaProvider is registered under MediaStore's authority to
		// receive the sounds.
		Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
		start();
		String[] items = { "Set as ringtone", "Set as notification sound", "Set as alarm sound" };
		String[] names = { "ringtone", "notification sound", "alarm sound" };
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		for (int i = 0; i < 3; i++) {
			// i % 2 picks rows 0, 1, 0: low tone as ringtone, high tone as notification sound,
			// then low tone as alarm sound.
			context(i % 2, items[i]);
			assertEquals((i % 2 == 0 ? "Low tone" : "High tone") + " is now your " + names[i], toast());
			// Each type's default sound URI must have been set.
			assertTrue(RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]) != null);
		}
		// Row 2, the live stream, is refused as an alarm sound.
		context(2, "Set as alarm sound");
		assertEquals("A live stream cannot be set as the alarm sound", toast());
	}

	@Test
	public void ringtoneWithoutTheGrantToModifySystemSettingsOpensThatSetting() {
		Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
		AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
		// MODE_ERRORED for OPSTR_WRITE_SETTINGS denies the grant. The screen must then open
		// ACTION_MANAGE_WRITE_SETTINGS for this package and leave the ringtone unset.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
		start();
		context(0, "Set as ringtone");
		assertEquals("Unable to set the ringtone: allow this app to modify system settings, then try again", toast());
		Intent settings = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:" + host.app.getPackageName(), settings.getDataString());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		context(0, "Set as ringtone"); // allowed in settings, tried again
		assertEquals("Low tone is now your ringtone", toast());
	}

	@Test
	public void shareFromTheContextMenu() throws Exception {
		// The remote row's link in the shared text must equal the URI in the saved list.
		Playlist saved = host.savePlaylist("Audio69675");
		start();
		context(1, "Share");
		assertEquals("Listening to High tone", host.shared());
		context(3, "Share"); // a file by URL is shared with its link
		assertEquals("Listening to Remote tone " + saved.getTrackUri(3), host.shared());
	}

	@Test
	public void errorBroadcastIsShownAsTheTitle() {
		// The shadow player throws this IOException for the live stream, so the state falls to
		// Stopped and the title shows the error.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/live"), new IOException("unreachable"));
		start();
		host.tap(list(), 2);
		assertEquals("Stopped Unable to play Live stream", playing());
	}

	@Test
	public void trackInfoWithoutDetails() throws Exception {
		// The page has no statistics. serve returns its URL, and the same URL with live in place
		// of 7.html addresses the second track.
		String stats = host.serve("/7.html", "<html><body>It works!</body></html>".getBytes("UTF-8"));
		String name = "Audio69675/playlist_491596_325493_69675";
		// Saved under the file name the screen loads from, so start shows this two-track list: an
		// asset file that does not exist and a live stream.
		new Playlist.PlaylistLoader(new Playlist.PlaylistExpander(name, name).setTrackDetails(new String[] { "missing.ogg",
				stats.replace("7.html", "live") }, new String[] { "Missing", "Quiet" }, new String[] { "", "A stream" },
				new String[] { "asset", "live" }).build()).save(host.app, "Audio69675_playlist.json");
		start();
		context(0, "Track info"); // its file cannot be opened: the progress closes
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Quiet|||||A stream", info(1)); // a server without statistics
	}

	@Test
	public void whileAnotherListPlaysTheScreenKeepsToItsOwn() {
		// The service is given a list named under Audio69676, not this screen's, and told to play
		// its track 0.
		host.audio.setPlaylist(new Playlist.PlaylistExpander("other", "Audio69676/other").setTrackDetails(new String[] { "tone_high.ogg" },
				new String[] { "Other" }, new String[] { "" }, new String[] { "asset" }).build());
		host.app.startService(new Intent(host.audio.getPlayAction(), null, host.app, AudioService.class)
				.putExtra(ScreenTestSupport.P + "extra.TRACK_INDEX", 0));
		start();
		// The service plays, yet the title stays "No track" because no track of this list is
		// playing.
		assertEquals("Playing No track", playing());
		// The seek bar is disabled while another list's track plays.
		assertFalse(view(R.id.seekbar).isEnabled());
		host.click(screen, R.id.next); // moves this list's cursor only
		// Row 0 gets the current-row mark rather than the playing one, and the service still plays
		// Other.
		assertEquals(R.drawable.ic_row_current, indicator(0));
		assertEquals("Other", host.audio.getNowPlayingText());
		host.select(screen, R.id.goto_current_track);
		assertEquals("No track of this list is playing", toast());
		// The pause goes to the service directly, and the screen must follow its state.
		host.app.startService(new Intent(host.audio.getPauseAction(), null, host.app, AudioService.class));
		host.settle();
		assertEquals("Paused No track", playing());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
	}
}
