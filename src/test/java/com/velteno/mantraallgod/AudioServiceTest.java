/*
 * Drives AudioService and SoundboardService under Robolectric as a bound screen would, and checks
 * the broadcasts, state, position and foreground notification each command yields. setUp points
 * every asset descriptor at one shadow data source of 10000 ms and the stream URL at one of 5000
 * ms, records five kinds of broadcast as short strings in `heard`, and builds a three-track
 * playlist. Every test calls `bind` first, which creates the service and fills `controller`.
 * `send` then delivers start intents through that controller and drains the main looper, while
 * `play` moves the looper clock on so the shadow player's position and end of track follow.
 */
package com.velteno.mantraallgod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Prefix shared by every action, broadcast and extra name used here.
	 */
	private static final String P = "com.velteno.mantraallgod.";
	/**
	 * Soundboard actions are written out in full from this prefix, while AudioService actions come
	 * from its getters.
	 */
	private static final String SB = P + "soundboard.action.";
	/**
	 * Registered in setUp with a 5000 ms duration; when there is no current item, the now-playing
	 * text is expected to be this URL.
	 */
	private static final String URL = "http://localhost/sound.mp3";

	private final Context app = RuntimeEnvironment.getApplication();
	/** Each broadcast as "ACTION extra", the extra being the state, text, position or message it carries. */
	private final List<String> heard = new ArrayList<>();
	private Playlist list;
	/**
	 * Set by bind and used by send, so send before bind would fail on null.
	 */
	private ServiceController<? extends AudioService> controller;

	@Before
	public void setUp() {
		// The decoder is the host's: every asset descriptor plays 10 s, the URL 5 s.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		// A 10000 ms duration and no preparation delay, so preparation completes in the same
		// looper pass and one PLAY yields both Preparing and Playing.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new MediaInfo(10000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new MediaInfo(5000, 0));
		IntentFilter filter = new IntentFilter();
		for (String a : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"})
			filter.addAction(P + "broadcast." + a);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent i) {
				// Later checks overwrite earlier ones. A POSITION_CHANGED carrying seek position
				// 4000 is stored as "POSITION_CHANGED 4000", and an intent with none of these
				// extras, such as TRACK_CHANGED, as the bare action name.
				String extra = i.getStringExtra(P + "extra.STATE");
				if (i.hasExtra(P + "extra.SEEK_POSITION"))
					extra = "" + i.getIntExtra(P + "extra.SEEK_POSITION", -1);
				if (i.hasExtra(P + "extra.NOW_PLAYING_TEXT"))
					extra = i.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
				if (i.hasExtra(P + "extra.ERROR_MESSAGE"))
					extra = i.getStringExtra(P + "extra.ERROR_MESSAGE");
				heard.add(i.getAction().substring((P + "broadcast.").length()) + (extra != null ? " " + extra : ""));
			}
		}, filter);
		// Indices 0, 1 and 2 hold One, Two and Three; all three play 10000 ms through the shared
		// data source.
		list = new Playlist("p", "Audio69675/playlist", new ArrayList<>(Arrays.asList(track("tone_high.ogg", "One"),
				track("tone_low.ogg", "Two"), track("tone_high.ogg", "Three"))));
	}

	private static AudioItem track(String file, String title) {
		return new AudioItem(file, title, "", "asset");
	}

	/** Binds as a screen does and hands over the list. */
	private <T extends AudioService> T bind(Class<T> type) {
		// Only onCreate runs here; the service object is reached through onBind's binder.
		controller = Robolectric.buildService(type, new Intent(P + "audio.action.START")).create();
		@SuppressWarnings("unchecked")
		T service = (T) ((ServiceBinder<?>) controller.get().onBind(controller.getIntent())).getService();
		// Handed over in the order a screen uses: set the playlist, sync it, then switch auto-play
		// off.
		service.setPlaylist(list);
		service.syncPlaylist();
		service.setAutoPlay(false);
		return service;
	}

	private void send(String action, Intent intent) {
		// Each command reuses start id 1; idling afterwards runs what the command posted, so
		// broadcasts and state are settled when send returns.
		controller.withIntent(intent.setAction(action)).startCommand(0, 1);
		ShadowLooper.idleMainLooper();
	}

	private void send(String action, int track) {
		send(action, new Intent().putExtra(P + "extra.TRACK_INDEX", track));
	}

	private void send(String action) {
		send(action, new Intent());
	}

	private static void play(long millis) {
		// Advances the main looper's clock by millis and runs what falls due; the shadow player's
		// position follows that clock. From the start, play(1500) reads 1500, and play(10000)
		// reaches the end of a 10000 ms track.
		ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	private String playing(AudioService s) {
		// The state plus the current item's title, or the now-playing text when there is no
		// current item, e.g. "Playing Two".
		return s.getState() + " " + (s.getCurrentItem() == null ? s.getNowPlayingText() : s.getCurrentItem().getTitle());
	}

	@Test
	public void boundScreenPlaysTrackOne() {
		AudioService s = bind(AudioService.class);
		send(s.getPlayAction(), 1);
		assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Two", "STATE_CHANGED Preparing",
				"STATE_CHANGED Playing"), heard);
		assertEquals("Playing Two", playing(s));
		assertEquals("Two", s.getNowPlayingText());
		assertEquals(1, list.getCurrentIndex());
		assertEquals(10000, s.getDuration());
		play(1500);
		assertEquals(1500, s.getPosition());
		assertTrue(s.hasCurrentTrack());
		assertFalse(s.isStreaming());
		// The notification text is the title followed by the state in parentheses.
		assertEquals("Two (playing)", shadowOf(shadowOf(s).getLastForegroundNotification()).getContentText());
		s.seekTo(4000);
		// seekTo is called directly, so the looper must be drained here for the position broadcast
		// to arrive.
		ShadowLooper.idleMainLooper();
		assertEquals(4000, s.getPosition());
		assertEquals("POSITION_CHANGED 4000", heard.get(heard.size() - 1));
	}

	@Test
	public void controlsChangeStateAndTrack() {
		AudioService s = bind(AudioService.class);
		send(s.getPlayAction(), 1);
		play(1000);
		send(s.getPauseAction());
		assertEquals("Paused Two", playing(s));
		assertEquals("Two (paused)", shadowOf(shadowOf(s).getLastForegroundNotification()).getContentText());
		play(1000);
		heard.clear();
		send(s.getPlayAction(), 1); // the screen's play button names the current track: it resumes
		// Resuming sends only a state change, with no TRACK_CHANGED. The 1000 ms played before the
		// pause remain, and the 1000 ms idled while paused add nothing.
		assertEquals(Arrays.asList("STATE_CHANGED Playing"), heard);
		assertEquals(1000, s.getPosition());
		// From Two, next goes to Three; the two previous steps then go back through Two to One.
		send(s.getNextAction());
		assertEquals("Playing Three", playing(s));
		send(s.getPreviousAction());
		send(s.getPreviousAction());
		assertEquals("Playing One", playing(s));
		// Losing the audio focus pauses.
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// The focus listener is taken from the last focus request and told that focus is lost.
		shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertEquals("Paused One", playing(s));
		send(s.getStopAction());
		assertEquals("Stopped One", playing(s));
		assertFalse(s.hasCurrentTrack());
		// With no current track after stop, the position reads -1.
		assertEquals(-1, s.getPosition());
		assertTrue(shadowOf(s).isForegroundStopped());
		assertTrue(shadowOf(s).isStoppedBySelf());
		// Stopping abandons audio focus with the same listener object used to request it.
		assertEquals(s.focusRequester, shadowOf(audio).getLastAbandonedAudioFocusListener());
	}

	@Test
	public void endOfTrackMovesOnByRepeatAndShuffle() {
		AudioService s = bind(AudioService.class);
		send(s.getPlayAction(), 1);
		// Two starts at 0 and lasts 10000 ms, so this idle reaches its end and playback moves on
		// to Three.
		play(10000);
		assertEquals("Playing Three", playing(s));
		play(10000); // repeat off: the last track ends playback
		assertEquals("Stopped Three", playing(s));

		s.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// Starts Three; under ALL_TRACKS its end wraps round to index 0, One.
		send(s.getPlayAction(), 2);
		play(10000);
		assertEquals("Playing One", playing(s));

		s.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// ONE_TRACK replays One, so the index stays 0 after its end.
		play(10000);
		assertEquals("Playing One", playing(s));
		assertEquals(0, list.getCurrentIndex());

		// Shuffled, the play order after One is Three then Two.
		s.setRepeatMode(Playlist.RepeatMode.OFF);
		list.setShuffleMode(Playlist.ShuffleMode.SHUFFLE);
		// Same tracks in their stored order; the reshuffle loop repeats until the list differs
		// from this.
		Playlist sequential = new Playlist("p", "Audio69675/playlist", list.getTracks());
		do
			list.shuffle();
		while (list.hasSameOrder(sequential));
		// The service reads the shuffle mode from the same Playlist object the test changed.
		assertEquals(Playlist.ShuffleMode.SHUFFLE, s.getShuffleMode());
		play(10000);
		assertEquals("Playing Three", playing(s));
	}

	@Test
	public void soundboardAnswersItsOwnActions() {
		SoundboardService s = bind(SoundboardService.class);
		assertEquals(SB + "PLAY", s.getPlayAction());
		send(SB + "PLAY", 1);
		assertEquals("Playing Two", playing(s));
		play(2000);
		send(SB + "PLAY", 1); // a second PLAY while it plays starts it again
		assertEquals("Playing Two", playing(s));
		// Restarting sets the position back to 0 even though 2000 ms had played.
		assertEquals(0, s.getPosition());
		play(1000);
		send(SB + "PAUSE");
		assertEquals("Paused Two", playing(s));
		// PAUSE_IF_PLAYING does nothing while paused, and PLAY_IF_PAUSED resumes at the 1000 ms
		// reached before the pause; the next steps check the reverse pair.
		send(SB + "PAUSE_IF_PLAYING");
		send(SB + "PLAY_IF_PAUSED");
		assertEquals("Playing Two", playing(s));
		assertEquals(1000, s.getPosition());
		send(SB + "PLAY_IF_PAUSED");
		send(SB + "PAUSE_IF_PLAYING");
		assertEquals("Paused Two", playing(s));
		send(SB + "PLAY_IF_PAUSED");
		// REWIND while playing puts the position back to 0 without stopping.
		send(SB + "REWIND");
		assertEquals(0, s.getPosition());
		send(SB + "SKIP");
		assertEquals("Playing Three", playing(s));
		// The soundboard ignores the end of a sound; PLAY replays it.
		play(10000);
		assertEquals("Playing Three", playing(s));
		// PLAY on the current track restarts it, so 500 ms later the position is 500, not 10500.
		send(SB + "PLAY", 2);
		play(500);
		assertEquals(500, s.getPosition());
		send(SB + "STOP");
		assertEquals("Stopped Three", playing(s));
		// A URL in the intent's data is streamed; with no playlist item the now-playing text is
		// the URL, and its 5000 ms duration comes from setUp.
		send(SB + "URL", new Intent().setData(Uri.parse(URL)));
		assertEquals("Playing " + URL, playing(s));
		assertTrue(s.isStreaming());
		assertEquals(5000, s.getDuration());
		// Its empty hooks hold back the title and position broadcasts.
		for (String b : heard)
			assertFalse(b, b.startsWith("NOW_PLAYING") || b.startsWith("POSITION"));
	}

	@Test
	public void sourcesThatFailGiveError() {
		AudioService s = bind(AudioService.class);
		// A decoder that fails while it prepares.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new MediaInfo(10000, -1));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Captures each player's shadow as it is created; the first is the one the PLAY command
		// made.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		send(s.getPlayAction(), 1);
		players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		// Runs what the error listener posted, so the Stopped and ERROR broadcasts are recorded.
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Two", "STATE_CHANGED Preparing",
				"STATE_CHANGED Stopped", "ERROR Unable to play Two"), heard);
		// An asset that is not there.
		heard.clear();
		// A track whose asset does not exist; this playlist replaces the shared one without a
		// sync.
		list = new Playlist("q", "Audio69675/playlist", new ArrayList<>(Arrays.asList(track("missing.ogg", "Ghost"))));
		s.setPlaylist(list);
		send(s.getPlayAction(), 0);
		// The failure is reported as the last broadcast, and the service stays on the track,
		// Stopped.
		assertEquals("ERROR Unable to play Ghost", heard.get(heard.size() - 1));
		assertEquals("Stopped Ghost", playing(s));
	}
}
