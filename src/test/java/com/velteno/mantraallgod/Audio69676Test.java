/*
 * Drives the Audio69676 screen through a ScreenTestSupport host as a user would. It checks the
 * service state in host.audio, the screen's views, toasts and shared texts. start launches the
 * activity and caches its controller, instance and list view for the helpers; the host is made for
 * each test and closed after it. trackInfo opens the info dialog from the context menu, reads its
 * visible texts and dismisses it, so each call waits for a new dialog.
 */
package com.velteno.mantraallgod;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import com.velteno.mantraallgod.AudioService.PlaybackState;
import com.velteno.mantraallgod.Playlist.RepeatMode;
import com.velteno.mantraallgod.Playlist.ShuffleMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Screen Audio69676 driven as its user does; the host's part is ScreenTestSupport. */
@RunWith(RobolectricTestRunner.class)
public class Audio69676Test {
	/**
	 * Prefix for the intent action and extra names used below.
	 */
	private static final String P = ScreenTestSupport.P;
	private final ScreenTestSupport host = new ScreenTestSupport();
	private ActivityController<Audio69676> controller;
	private Audio69676 screen;
	/**
	 * Set by each start; a later start replaces it with the new screen's list.
	 */
	private ListView list;

	@After
	public void tearDown() {
		host.close();
	}

	private void start() {
		controller = host.launch(Audio69676.class);
		screen = controller.get();
		list = screen.getListView();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private int image(int id) {
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private String playing() {
		return host.audio.getState() + " " + text(R.id.track_title);
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Picks Track info on row and returns what the info dialog shows, its visible texts joined by " | ". */
	private String trackInfo(int row) {
		ScreenTestSupport.contextMenu(list, row, "Track info");
		host.await(() -> infoDialog() != null);
		Dialog dialog = infoDialog();
		List<String> shown = new ArrayList<>();
		// Only visible fields are joined, so a hidden album or year drops out instead of leaving
		// an empty slot.
		for (int id : new int[] { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text }) {
			TextView view = dialog.findViewById(id);
			if (view.getVisibility() == View.VISIBLE)
				shown.add(view.getText().toString());
		}
		// Dismissed so the next trackInfo call does not find this dialog still showing and read it
		// again.
		dialog.dismiss();
		return String.join(" | ", shown);
	}

	private static Dialog infoDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Returns null unless the latest dialog is showing and has title_text, which tells the
		// info dialog apart from any other dialog.
		return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null ? dialog : null;
	}

	@Test
	public void listShowsItsTracks() {
		start();
		assertEquals(Arrays.asList("Low tone", "High tone", "Live stream"), ScreenTestSupport.rows(list));
		assertEquals("No track", text(R.id.track_title));
	}

	@Test
	public void tappingARowPlaysIt() {
		start();
		host.tap(list, 1);
		assertEquals("Playing High tone", playing());
		// 10000 ms shows as "0:10"; after 2500 ms, 2 whole seconds give "0:02".
		assertEquals("0:10", text(R.id.time_total));
		host.play(2500);
		assertEquals("0:02", text(R.id.time_current));
		// Seek bar progress and player position are compared in whole seconds: 2500 ms, and any
		// progress between 2000 and 2999, both give 2.
		assertEquals(host.audio.getPosition() / 1000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() / 1000);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void pauseAndPlay() {
		start();
		host.tap(list, 0);
		host.click(screen, R.id.pause);
		assertEquals(PlaybackState.Paused, host.audio.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		host.click(screen, R.id.play);
		assertEquals("Playing Low tone", playing());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		host.click(screen, R.id.pause);
		// Once the screen is left after a pause, its time view must stop blinking.
		assertFalse(host.blinksAfterLeaving(controller, screen.findViewById(R.id.time_current)));
	}

	@Test
	public void leavingBeforeThePlayerConnectsReleasesTheBinding() {
		assertTrue(host.leaveBeforeConnected(Audio69676.class).isEmpty());
	}

	@Test
	public void previousAndNext() {
		start();
		host.tap(list, 0);
		// From row 0, next plays row 1, and prev then returns to row 0.
		host.click(screen, R.id.next);
		assertEquals("Playing High tone", playing());
		host.click(screen, R.id.prev);
		assertEquals("Playing Low tone", playing());
	}

	@Test
	public void shuffleAndRepeatFromTheIndicatorsAndTheSubmenus() {
		start();
		host.click(screen, R.id.indicator_shuffle_box);
		assertEquals("Shuffle is on", toast());
		assertEquals(R.drawable.ic_indicator_shuffle_on, image(R.id.indicator_shuffle));
		assertEquals(ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
		// Repeat steps from off to one track, then to all tracks, one step per click.
		host.click(screen, R.id.indicator_repeat_box);
		assertEquals("Repeating the current track", toast());
		assertEquals(R.drawable.ic_indicator_repeat_one, image(R.id.indicator_repeat));
		host.click(screen, R.id.indicator_repeat_box);
		assertEquals("Repeating all tracks", toast());
		assertEquals(R.drawable.ic_indicator_repeat_all, image(R.id.indicator_repeat));
		assertEquals(RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());

		host.select(screen, R.id.shuffle_mode_off);
		// repeat_mode_single maps to RepeatMode.ONE_TRACK, the same state the first click on the
		// box gave.
		host.select(screen, R.id.repeat_mode_single);
		assertEquals(R.drawable.ic_indicator_shuffle_off, image(R.id.indicator_shuffle));
		assertEquals(ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());
		assertEquals(R.drawable.ic_indicator_repeat_one, image(R.id.indicator_repeat));
		assertEquals(RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
		// The choice is kept for the next start.
		start();
		assertEquals(R.drawable.ic_indicator_repeat_one, image(R.id.indicator_repeat));
	}

	@Test
	public void seekingMovesThePlayer() {
		start();
		host.tap(list, 0);
		host.play(1000);
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		// A single step right, one twentieth of the 10000 ms tone.
		bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		host.settle();
		// One step is a twentieth of the track, half a second on.
		int position = host.audio.getPosition();
		// 1000 ms played plus 500 ms gives 1500; any position up to 1699 ms is accepted.
		assertTrue(position + " ms", position >= 1500 && position < 1700);
		// Any position from 1500 to 1699 ms is 1 whole second, so the time reads "0:01".
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void stopFromTheMenu() {
		start();
		host.tap(list, 0);
		host.select(screen, R.id.stop);
		assertEquals(PlaybackState.Stopped, host.audio.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void shareFromTheActionBarAndTheOverflow() {
		host.addShareTarget("Chat");
		start();
		// Before any tap, the shared text already names the first track.
		assertEquals("Listening to Low tone", shareFromTheActionBar());
		host.tap(list, 1);
		assertEquals("Listening to High tone", shareFromTheActionBar());
		host.select(screen, R.id.share);
		// The overflow item shares the same text as the action bar.
		assertEquals("Listening to High tone", host.shared());
	}

	/** Opens the action bar's share targets, picks Chat; returns the text shared. */
	private String shareFromTheActionBar() {
		// The share widget's second child opens the popup of targets; its first item must be Chat,
		// the only target added.
		find(screen.getWindow().getDecorView(), ActivityChooserView.class).getChildAt(1).performClick();
		PopupMenu targets = ShadowPopupMenu.getLatestPopupMenu();
		assertEquals("Chat", targets.getMenu().getItem(0).getTitle().toString());
		shadowOf(targets).getOnMenuItemClickListener().onMenuItemClick(targets.getMenu().getItem(0));
		return host.shared();
	}

	/**
	 * Depth first, parents before children. The first view of the type is returned cast to
	 * ViewGroup, so type must be a ViewGroup class; null is returned when no view matches.
	 */
	private static ViewGroup find(View view, Class<?> type) {
		if (type.isInstance(view))
			return (ViewGroup) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ViewGroup found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void goToCurrentTrackBringsItIntoView() {
		start();
		host.select(screen, R.id.goto_current_track);
		// With no track of this list playing, the menu item only shows a toast.
		assertEquals("No track of this list is playing", toast());
		host.tap(list, 1);
		// A list one row high shows only the first row...
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(30, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 30);
		assertEquals(0, list.getFirstVisiblePosition());
		host.select(screen, R.id.goto_current_track);
		// Laid out again so the selection made by the menu item takes effect on the first visible
		// position.
		list.layout(0, 0, 480, 30);
		// ... until the current track is brought into view.
		assertEquals(1, list.getFirstVisiblePosition());
	}

	@Test
	public void trackInfoForAnAsset() {
		// Metadata for asset tracks is keyed by the "asset" source; all three fields are set, so
		// all four texts show.
		DataSource asset = DataSource.toDataSource("asset");
		ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Anuradha");
		ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ALBUM, "Mantras");
		ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "2012");
		start();
		assertEquals("Low tone | Anuradha | Mantras | 2012", trackInfo(0));
	}

	@Test
	public void trackInfoForARemoteFileAndALiveStreamAndTheErrorToast() throws Exception {
		// The stats page is served as plain text without body tags. base is the server's root URL,
		// and both tracks of the saved list are addressed under it.
		String base = host.serve("/7.html", "12,1,40,500,9,128,Om Namah Shivaya".getBytes("UTF-8")).replace("/7.html", "");
		// Only artist and year are set, so the album is hidden and trackInfo joins three texts.
		ShadowMediaMetadataRetriever.addMetadata(base + "/remote_tone.ogg", METADATA_KEY_ARTIST, "Jagjit");
		ShadowMediaMetadataRetriever.addMetadata(base + "/remote_tone.ogg", METADATA_KEY_YEAR, "1999");
		String name = "Audio69676/playlist_491596_325493_69676";
		// Types remote and live, in the same order as the URLs.
		Playlist saved = new Playlist.PlaylistExpander(name, name).setTrackDetails(new String[] { base + "/remote_tone.ogg", base + "/live" },
				new String[] { "Remote tone", "Live stream" }, new String[] { "", "" }, new String[] { "remote", "live" }).build();
		// Saved under the file name that the LOAD intent below names.
		new Playlist.PlaylistLoader(saved).save(host.app, "Audio69676_playlist.json");
		start();
		// The shipped list has no remote file and names its stream by a fixed address: the screen shows
		// the list its playlist manager loads and broadcasts instead.
		host.app.startService(new Intent(P + "Audio69676.PlaylistManager.action.LOAD", null, host.app, Audio69676_PlaylistManager.class)
				.putExtra(P + "PlaylistManager.extra.FILENAME", "Audio69676_playlist.json"));
		host.settle();
		assertEquals(Arrays.asList("Remote tone", "Live stream"), ScreenTestSupport.rows(list));

		assertEquals("Remote tone | Jagjit | 1999", trackInfo(0));
		// The live stream's title shows the song from the served line after a blank line. The
		// stream text is built from the line's numbers: listeners 12 with 9 unique, peak 40,
		// maximum 500, bitrate 128.
		assertEquals("Live stream\n\nOm Namah Shivaya | Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\n"
				+ "Maximum listeners: 500\nBitrate: 128 kbps", trackInfo(1));

		// After host.close() the same request must end in the error toast; await keeps checking
		// until that toast appears.
		host.close();
		ScreenTestSupport.contextMenu(list, 1, "Track info");
		host.await(() -> "Unable to get the track info".equals(toast()));
	}

	@Test
	public void ringtoneNotificationAndAlarmSound() {
		// The host's media provider takes the sounds.
		Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
		start();
		ScreenTestSupport.contextMenu(list, 0, "Set as ringtone");
		host.settle();
		assertEquals("Low tone is now your ringtone", toast());
		ScreenTestSupport.contextMenu(list, 1, "Set as notification sound");
		host.settle();
		assertEquals("High tone is now your notification sound", toast());
		ScreenTestSupport.contextMenu(list, 0, "Set as alarm sound");
		host.settle();
		assertEquals("Low tone is now your alarm sound", toast());
		// No settle before the assertion: the refusal for a live stream is expected at once.
		ScreenTestSupport.contextMenu(list, 2, "Set as alarm sound");
		assertEquals("A live stream cannot be set as the alarm sound", toast());
	}

	@Test
	public void shareFromTheContextMenu() {
		start();
		// Row 1's title makes up the shared text.
		ScreenTestSupport.contextMenu(list, 1, "Share");
		assertEquals("Listening to High tone", host.shared());
	}

	@Test
	public void playerErrorIsShownAsTheTitle() {
		start();
		// The shipped live stream is not reachable from the host.
		host.tap(list, 2);
		assertEquals("Stopped Unable to play Live stream", playing());
	}
}
