/*
 * Tests Playlist and AudioItem directly, without any service. It covers navigation under shuffle
 * and repeat modes on small generated playlists, building through PlaylistExpander from resource
 * arrays or plain arrays, and an AudioItem parcel round trip. A fresh `tracks(n)` serves as the
 * sequential order that hasSameOrder compares against.
 */
package com.velteno.mantraallgod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of Playlist and AudioItem that the screens and the managers rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	private static Playlist tracks(int count)
	{
		// Track i gets the file "t<i>.ogg" and the title "T<i>"; the titles array also serves as
		// the descriptions.
		final String[] files = new String[count], titles = new String[count], types = new String[count];
		for (int i = 0; i < count; i++) {
			files[i] = "t" + i + ".ogg";
			titles[i] = "T" + i;
			types[i] = "asset";
		}
		return new Playlist.PlaylistExpander("id", "Folder/list").setTrackDetails(files, titles, titles, types).build();
	}

	@Test
	public void shuffleStartsWithTheCurrentTrackAndSequentialRestoresTheOrder()
	{
		final Playlist playlist = tracks(6);
		playlist.setCurrentIndex(3);
		playlist.setShuffleMode(Playlist.ShuffleMode.SHUFFLE);
		// Shuffles while index 3 is current; that track is expected to stay current, ahead of the
		// rest of the new order.
		playlist.shuffle();
		assertFalse(playlist.hasSameOrder(tracks(6)));
		final Set<Integer> played = new HashSet<Integer>();
		// Steps manually until next reports no further track; a second visit to any index would
		// make add return false.
		while (playlist.next(Playlist.AdvanceMode.MANUAL))
			assertTrue(played.add(playlist.getCurrentIndex()));
		// Five of six: every track except 3, which was already current before stepping.
		assertEquals(5, played.size());
		assertFalse(played.contains(3));

		playlist.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL);
		// Switching back to SEQUENTIAL restores the original order.
		assertTrue(playlist.hasSameOrder(tracks(6)));
	}

	@Test
	public void repeatModesDecideWhereNextAndPreviousGo()
	{
		final Playlist playlist = tracks(3);
		playlist.setCurrentIndex(2);
		// With no repeat mode set, next from the last index fails and leaves the index at 2.
		assertFalse(playlist.next(Playlist.AdvanceMode.MANUAL));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// ALL_TRACKS wraps both ways: next goes from 2 to 0, and previous from 0 back to 2.
		assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());

		playlist.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		playlist.setCurrentIndex(1);
		// Under ONE_TRACK an automatic advance stays on index 1, while a manual one still moves to
		// 2; previous from 0 fails.
		assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(1, playlist.getCurrentIndex());
		playlist.next(Playlist.AdvanceMode.MANUAL);
		assertEquals(2, playlist.getCurrentIndex());
		playlist.setCurrentIndex(0);
		assertFalse(playlist.previous());
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void expanderBuildsFromTheArraysOrFails()
	{
		// The 69676 arrays fail this check, yet the expander below still builds a playlist from
		// them directly.
		assertTrue(Playlist.isExpandable(app, R.array.Audio69675_track_types, R.array.Audio69675_track_files));
		assertFalse(Playlist.isExpandable(app, R.array.Audio69676_track_types, R.array.Audio69676_track_files));

		final Playlist direct = new Playlist.PlaylistExpander(app).setName("Audio69676/playlist_491596_325493_69676")
			.setTracks(app, R.array.Audio69676_track_files, R.array.Audio69676_track_titles,
				R.array.Audio69676_track_descriptions, R.array.Audio69676_track_types)
			.setStartMode(Playlist.StartMode.AUTOMATIC).build();
		assertEquals("Audio69676", direct.getFolder());
		assertTrue(direct.isCurrentIndex(0) && direct.getCurrentItem().isAsset());
		// indexOfUri finds tone_high.ogg at index 1, and an empty item is not found at all.
		assertEquals(1, direct.indexOfUri("tone_high.ogg"));
		assertEquals(-1, direct.indexOf(AudioItem.createEmpty()));

		final String[] two = { "a", "b" }, one = { "a" };
		// Arrays of unequal length, here one description for two files, make build return null.
		assertNull(new Playlist.PlaylistExpander("id", "n").setTrackDetails(two, two, one, two).build());
		final Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "n").setTrackDetails(two, two, two, two);
		// Cancelling before build also makes it return null.
		cancelled.cancel();
		assertNull(cancelled.build());
	}

	@Test
	public void audioItemGoesThroughAParcel()
	{
		final AudioItem item = new AudioItem("http://127.0.0.1:8000/live", "Live", "A stream", "live");
		item.artist = "Artist";
		item.duration = 1500;
		final Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// Rewinds the parcel so the copy is read from the start.
		parcel.setDataPosition(0);
		final AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		parcel.recycle();

		// The copy counts as the same item and matches it, and keeps the artist, duration and live
		// type.
		assertTrue(AudioItem.isSame(item, copy) && copy.matches(item));
		assertEquals("Artist", copy.getArtist());
		assertEquals(1500, copy.getDuration());
		assertTrue(copy.getSource().isLiveStream() && copy.hasLink());
		assertFalse(copy.isCacheable() || copy.isAsset());
		// Two separately created empty items do not match each other.
		assertFalse(AudioItem.createEmpty().matches(AudioItem.createEmpty()));
	}
}
