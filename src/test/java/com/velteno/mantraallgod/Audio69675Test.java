package com.velteno.mantraallgod;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Screen Audio69675 driven as its user does; the host's part is ScreenTestSupport. */
@RunWith(RobolectricTestRunner.class)
public class Audio69675Test {
	private static final String TITLES = "Low tone, High tone, Live stream, Remote tone";
	private final ScreenTestSupport host = new ScreenTestSupport();
	private Audio69675 screen;

	@After
	public void tearDown() {
		host.close();
	}

	private Audio69675 start() {
		return screen = host.launch(Audio69675.class).get();
	}

	@Test
	public void listShowsTheShippedTracks() {
		start();
		assertEquals(TITLES, String.join(", ", ScreenTestSupport.rows(screen.getListView())));
		assertEquals(PlaylistStatus.SAVED, Audio69675_PlaylistManager.getStatus(screen));
	}
}
