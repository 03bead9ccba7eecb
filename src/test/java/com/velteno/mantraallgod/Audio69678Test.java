/*
 * Tests Audio69678's playlist loading and its track-info lookup under Robolectric, with a
 * ScreenTestSupport host for saved playlists, a served stream statistics page and teardown. The
 * trackInfo helper picks a context-menu entry, finds the progress dialog the lookup shows and
 * waits until it closes. Each test then reads the dialog left afterwards, which is the info dialog
 * on success or the progress dialog itself on failure. rotate hands a landscape or portrait
 * configuration to the controller, used to check that an open info dialog and a running lookup
 * both survive the change.
 */
package com.velteno.mantraallgod;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio69678Test {
	/**
	 * JUnit builds a new instance for each test, so every test gets its own host, closed again by
	 * tearDown.
	 */
	private final ScreenTestSupport host = new ScreenTestSupport();

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void listShowsTracksThroughItsManager() {
		// First start: nothing saved, so the manager expands the arrays and saves them.
		Audio69678 screen = host.launch(Audio69678.class).get();
		assertEquals(Arrays.asList("Low tone", "High tone", "Live stream", "Remote tone"), ScreenTestSupport.rows(screen.getListView()));
		// The status is read through the application context, so it can be checked with no screen
		// at hand: SAVED here, FRESH after the second launch.
		assertEquals(PlaylistStatus.SAVED, Audio69678_PlaylistManager.getStatus(host.app));
		assertTrue(new File(host.app.getFilesDir(), "Audio69678_playlist.json").exists());

		// Next start: the saved file loads, with no expanding.
		screen = host.launch(Audio69678.class).get();
		assertEquals(Arrays.asList("Low tone", "High tone", "Live stream", "Remote tone"), ScreenTestSupport.rows(screen.getListView()));
		assertEquals(PlaylistStatus.FRESH, Audio69678_PlaylistManager.getStatus(host.app));
	}

	@Test
	public void liveStreamInfoShowsSongAndStreamFigures() throws Exception {
		host.savePlaylist("Audio69678");
		// From the expected lines, 12, 40, 500, 9 and 128 end up as listeners, peak, maximum,
		// unique listeners and kbps, and the song text follows the track title after a blank line.
		host.serve("/7.html", "<body>12,1,40,500,9,128,Om Namah Shivaya</body>".getBytes("UTF-8"));
		Dialog info = trackInfo(host.launch(Audio69678.class).get(), 2);
		assertEquals("Live stream\n\nOm Namah Shivaya", text(info, R.id.title_text));
		assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 500\nBitrate: 128 kbps",
				text(info, R.id.shoutcast_text));
		assertNull(text(info, R.id.artist_text));
		// A stream has no duration, so duration_text is hidden along with the tag fields.
		assertNull(text(info, R.id.duration_text));
	}

	@Test
	public void fileInfoShowsTagsAndDuration() throws Exception {
		DataSource asset = DataSource.toDataSource("asset");
		ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Anuradha");
		ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ALBUM, "Mantras");
		ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "2012");
		// Duration is in milliseconds: 125000 ms is 125 s, shown as 2:05.
		ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_DURATION, "125000");
		// No playlist is saved here, so the screen builds its list from its arrays as in the first
		// test, and row 0's tags come from the asset data source.
		Dialog info = trackInfo(host.launch(Audio69678.class).get(), 0);
		assertEquals("Low tone", text(info, R.id.title_text));
		assertEquals("Anuradha", text(info, R.id.artist_text));
		assertEquals("Mantras", text(info, R.id.album_text));
		assertEquals("2012", text(info, R.id.year_text));
		assertEquals("2:05", text(info, R.id.duration_text));
		assertNull(text(info, R.id.shoutcast_text));
	}

	@Test
	public void fileWithoutTagsShowsTitleAndDuration() throws Exception {
		String url = host.savePlaylist("Audio69678").getTrackUri(3);
		// Only a 3000 ms duration is registered for the remote URI, giving 0:03 while every tag
		// field stays hidden.
		ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_DURATION, "3000");
		Dialog info = trackInfo(host.launch(Audio69678.class).get(), 3);
		assertEquals("Remote tone", text(info, R.id.title_text));
		assertEquals("0:03", text(info, R.id.duration_text));
		assertNull(text(info, R.id.artist_text));
		assertNull(text(info, R.id.album_text));
		assertNull(text(info, R.id.year_text));
		assertNull(text(info, R.id.shoutcast_text));
	}

	@Test
	public void failedLookupToastsAndShowsNoInfo() throws Exception {
		host.savePlaylist("Audio69678");
		host.close(); // the live stream's server is down
		Dialog last = trackInfo(host.launch(Audio69678.class).get(), 2);
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
		assertTrue(last instanceof ProgressDialog); // no info dialog
	}

	@Test
	public void trackInfoAcrossARotation() {
		// Registered before launch so the row 0 lookup finds an artist to show.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_ARTIST, "Anuradha");
		ActivityController<Audio69678> controller = host.launch(Audio69678.class);
		trackInfo(controller.get(), 0);
		// The row 0 info dialog is open when the screen turns landscape; afterwards the latest
		// dialog must still be showing with the same fields.
		rotate(controller, Configuration.ORIENTATION_LANDSCAPE);
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Low tone", text(info, R.id.title_text));
		assertEquals("Anuradha", text(info, R.id.artist_text));
		info.dismiss();
		// No entry is named, so the menu's dialog is clicked directly; item 0 begins the lookup,
		// and the turn back to portrait happens while it runs.
		ScreenTestSupport.contextMenu(controller.get().getListView(), 1, null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // the lookup starts
		rotate(controller, Configuration.ORIENTATION_PORTRAIT);
		host.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
		assertEquals("High tone", text(ShadowDialog.getLatestDialog(), R.id.title_text));
		// The lookup must still end in row 1's info dialog, and no progress dialog may be left
		// showing.
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
	}

	private void rotate(ActivityController<Audio69678> controller, int orientation) {
		// Works on a copy so the live configuration stays readable for the swap below.
		Configuration config = new Configuration(controller.get().getResources().getConfiguration());
		config.orientation = orientation;
		config.screenWidthDp = config.screenHeightDp; // the screen turns
		// The new height comes from the live configuration because the copy's width was
		// overwritten just above; 320 x 640 dp becomes 640 x 320.
		config.screenHeightDp = controller.get().getResources().getConfiguration().screenWidthDp;
		controller.configurationChange(config);
		host.settle();
	}

	/** Picks Track info on row's context menu and waits till the lookup has closed the progress dialog (3); returns the last dialog. */
	private Dialog trackInfo(Audio69678 screen, int row) {
		ScreenTestSupport.contextMenu(screen.getListView(), row, "Track info");
		// Takes the first ProgressDialog among the shown dialogs and fails with AssertionError if
		// the lookup showed none.
		Dialog progress = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).findFirst().orElseThrow(AssertionError::new);
		host.await(() -> !progress.isShowing());
		// This is the info dialog when the lookup succeeded, or the progress dialog itself when it
		// failed.
		return ShadowDialog.getLatestDialog();
	}

	/** The text a dialog shows in view id, null when hidden. */
	private static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}
}
