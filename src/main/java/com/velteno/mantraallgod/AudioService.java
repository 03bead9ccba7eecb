package com.velteno.mantraallgod;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

/**
 * The player service the screens bind: it plays the items of the playlist a screen hands it,
 * answers its play/pause/stop/next/previous action intents and broadcasts its state.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	enum FocusState { NoFocus, Focused }

	/** The controls of the player that the current source allows: a live stream cannot seek. */
	static class PlayerController {
		enum PlayerCapability { SEEK_TO }

		private final MediaPlayer player;
		private final boolean seekable;

		PlayerController(MediaPlayer player, boolean seekable) {
			this.player = player;
			this.seekable = seekable;
		}

		boolean supports(PlayerCapability capability) {
			return capability == PlayerCapability.SEEK_TO && seekable;
		}

		void seekTo(int position) {
			player.seekTo(position);
		}
	}

	/** Asks the system for audio focus and tells the service when it goes. */
	static class FocusRequester implements AudioManager.OnAudioFocusChangeListener {
		private final AudioService service;

		FocusRequester(AudioService service) {
			this.service = service;
		}

		boolean requestFocus(int streamType) {
			return audioManager().requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
					== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		void abandonFocus() {
			audioManager().abandonAudioFocus(this);
		}

		@Override
		public void onAudioFocusChange(int focusChange) {
			if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				service.focusState = FocusState.Focused;
			} else {
				service.focusState = FocusState.NoFocus;
				service.pauseIfPlaying();
			}
		}

		private AudioManager audioManager() {
			return (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
		}
	}

	private static final String EXTRA_TRACK_INDEX = "com.velteno.mantraallgod.extra.TRACK_INDEX";
	private static final String NOTIFICATION_CHANNEL = "com.velteno.mantraallgod.playback";
	private static final int NOTIFICATION_ID = 1;

	PlaybackState playbackState = PlaybackState.Stopped;
	PlayerController playerControl;
	FocusState focusState = FocusState.NoFocus;
	FocusRequester focusRequester;

	private MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	private String nowPlayingText = "";
	private boolean streaming;
	private boolean autoPlay;
	private boolean handedOver;

	@Override
	public void onCreate() {
		super.onCreate();
		focusRequester = new FocusRequester(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			play(intent);
		} else if (getPauseAction().equals(action)) {
			pause(true);
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action)) {
			skip();
		} else if (getPreviousAction().equals(action)) {
			previous();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		focusRequester.abandonFocus();
		super.onDestroy();
	}

	public String getPlayAction() {
		return "com.velteno.mantraallgod.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "com.velteno.mantraallgod.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "com.velteno.mantraallgod.audio.action.STOP";
	}

	public String getNextAction() {
		return "com.velteno.mantraallgod.audio.action.NEXT";
	}

	public String getPreviousAction() {
		return "com.velteno.mantraallgod.audio.action.PREVIOUS";
	}

	/** Request codes of the notification's play and pause buttons. */
	int getPlayCode() {
		return 3;
	}

	int getPauseCode() {
		return 4;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** A list is handed over when it stands in for the one held: the same playlist, or the same tracks. */
	public void setPlaylist(Playlist playlist) {
		handedOver = playlist != null && (playlist.isSamePlaylist(this.playlist) || playlist.hasSameContent(this.playlist));
		this.playlist = playlist;
	}

	/** A handed-over list marks the track being played, by item or else by address, and takes the
	 *  player's state; any other list keeps its own. An idle service takes its list's current track,
	 *  and plays it when auto-play is on. */
	public void syncPlaylist() {
		if (handedOver && hasCurrentTrack() && currentItem != null) {
			int index = playlist.indexOf(currentItem);
			if (index == -1)
				index = playlist.indexOfUri(currentItem.getUri());
			if (index != -1)
				playlist.setCurrentIndex(index);
			playlist.setPlayerState(playbackState);
		}
		if (playlist != null && playbackState == PlaybackState.Stopped && autoPlay
				&& playlist.isValidIndex(playlist.getCurrentIndex()))
			playTrack(playlist.getCurrentIndex());
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null)
			playlist.setRepeatMode(repeatMode);
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.getRepeatMode() : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public PlaybackState getState() {
		return playbackState;
	}

	public boolean isStopped() {
		return playbackState == PlaybackState.Stopped;
	}

	public boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	public boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	/** True while the current source comes over the network rather than from the assets. */
	public boolean isStreaming() {
		return streaming && !isStopped();
	}

	public boolean hasCurrentTrack() {
		return !isStopped();
	}

	/** The item being played; null when a bare URL plays. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/** Milliseconds, or -1 when nothing is prepared or the source is a live stream. */
	public int getDuration() {
		if (player == null || !(isPlaying() || isPaused()) || playerControl == null
				|| !playerControl.supports(PlayerController.PlayerCapability.SEEK_TO))
			return -1;
		return player.getDuration();
	}

	public int getPosition() {
		return player != null && (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int position) {
		if ((isPlaying() || isPaused()) && playerControl != null
				&& playerControl.supports(PlayerController.PlayerCapability.SEEK_TO)) {
			playerControl.seekTo(position);
			onPositionChanged(playbackState.name(), position);
		}
	}

	/** Plays the TRACK_INDEX of the intent, or resumes the current track when it names no other.
	 *  In shuffle mode a picked track starts a fresh play order. */
	void play(Intent playIntent) {
		requestFocus();
		int index = playIntent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		if (playlist != null && playlist.isValidIndex(index)
				&& (isStopped() || !AudioItem.isSame(currentItem, playlist.getItem(index)))) {
			if (playlist.getShuffleMode() == Playlist.ShuffleMode.SHUFFLE) {
				playlist.setCurrentIndex(index);
				playlist.shuffle();
			}
			playTrack(index);
		} else if (isPaused() || isPlaying()) {
			onPrepared(player); // the player is ready: it (re)starts where it is
		} else if (isStopped() && playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
			playTrack(playlist.getCurrentIndex());
		}
	}

	/** Pauses; a pause the user asked for also gives up the audio focus. */
	void pause(boolean abandonFocus) {
		if (isPlaying()) {
			player.pause();
			setPlaybackState(PlaybackState.Paused);
			onPlaybackPaused();
		}
		if (abandonFocus) {
			focusRequester.abandonFocus();
			focusState = FocusState.NoFocus;
		}
	}

	void pauseIfPlaying() {
		if (isPlaying())
			pause(false);
	}

	void playIfPaused(Intent playIntent) {
		if (isPaused())
			play(playIntent);
	}

	void stop() {
		if (isStopped())
			return;
		if (player != null)
			player.reset(); // from any state, a preparing or failed player too
		setPlaybackState(PlaybackState.Stopped);
		releaseResources();
		clearNotification();
		focusRequester.abandonFocus();
		focusState = FocusState.NoFocus;
		stopSelf();
	}

	/** Plays the next track of the list. */
	void skip() {
		if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL))
			playTrack(playlist.getCurrentIndex());
	}

	/** Plays the previous track of the list. */
	void previous() {
		if (playlist != null && playlist.previous())
			playTrack(playlist.getCurrentIndex());
	}

	/** Goes back to the start of the current track. */
	void rewind() {
		seekTo(0);
	}

	/** Plays the address the intent carries as its data. */
	void handleUrl(Intent intent) {
		String url = intent.getDataString();
		if (url == null)
			return;
		requestFocus();
		currentItem = null;
		startPlayer(url, url, null, false);
	}

	void requestFocus() {
		if (focusState != FocusState.Focused && focusRequester.requestFocus(AudioManager.STREAM_MUSIC))
			focusState = FocusState.Focused;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		setPlaybackState(PlaybackState.Playing);
		updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
		onPlaybackStarted();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		onPlaybackCompleted();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		failed();
		return true;
	}

	void setPlaybackState(PlaybackState state) {
		playbackState = state;
		if (playlist != null) {
			playlist.setPlayerState(state);
		}
		sendBroadcast(broadcast("STATE_CHANGED").putExtra("com.velteno.mantraallgod.extra.STATE", state.name()));
	}

	@SuppressWarnings("deprecation")
	void updateNotification(String text) {
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
					getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, NOTIFICATION_CHANNEL);
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(getString(R.string.app_name))
				.setContentText(text).setOngoing(true);
		// One button: pause while playing, play while paused.
		boolean playing = isPlaying();
		Intent intent = new Intent(playing ? getPauseAction() : getPlayAction(), null, this, getClass());
		builder.addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
				getString(playing ? R.string.audio_notification_pause : R.string.audio_notification_play),
				PendingIntent.getService(this, playing ? getPauseCode() : getPlayCode(), intent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		startForeground(NOTIFICATION_ID, builder.build());
	}

	/** Hooks: what the service does when these things happen. */
	protected void onTitleChanged(String title) {
		sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra("com.velteno.mantraallgod.extra.NOW_PLAYING_TEXT", title));
	}

	protected void onPositionChanged(String status, long position) {
		sendBroadcast(broadcast("POSITION_CHANGED").putExtra("com.velteno.mantraallgod.extra.STATE", status)
				.putExtra("com.velteno.mantraallgod.extra.SEEK_POSITION", (int) position));
	}

	protected void onPlaybackStarted() {
		player.start();
	}

	protected void onPlaybackPaused() {
		updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_paused) + ")");
	}

	/** At the end of a track the list moves on by its repeat and shuffle modes, or playback stops. */
	protected void onPlaybackCompleted() {
		if (playlist != null && currentItem != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC))
			playTrack(playlist.getCurrentIndex());
		else
			stop();
	}

	protected void releaseResources() {
		releasePlayer();
	}

	@SuppressWarnings("deprecation")
	protected void clearNotification() {
		stopForeground(true);
	}

	private void playTrack(int index) {
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getItem(index);
		currentItem = item;
		String title = item.getTitle() != null && item.getTitle().length() > 0 ? item.getTitle() : item.getUri();
		String folder = playlist.getFolder();
		String asset = item.isAsset() ? (folder == null || folder.length() == 0 ? item.getUri() : folder + "/" + item.getUri()) : null;
		sendBroadcast(broadcast("TRACK_CHANGED").putExtra(EXTRA_TRACK_INDEX, index));
		startPlayer(title, item.getUri(), asset, item.getSource().isLiveStream());
	}

	/** Prepares the player on an asset path or else a URL; it starts once prepared. */
	private void startPlayer(String title, String url, String asset, boolean live) {
		if (player == null) {
			player = new MediaPlayer();
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
		} else {
			player.reset();
		}
		streaming = asset == null;
		playerControl = new PlayerController(player, !live);
		nowPlayingText = title;
		onTitleChanged(title);
		setPlaybackState(PlaybackState.Preparing);
		try {
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			if (asset != null) {
				AssetFileDescriptor afd = getAssets().openFd(asset);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				player.setDataSource(url);
			}
			player.prepareAsync();
		} catch (Exception e) {
			failed();
		}
	}

	/** The source could not be played: stop, then say so (after Stopped, so the screens keep the message). */
	private void failed() {
		String message = getString(R.string.audio_error, nowPlayingText);
		stop();
		sendBroadcast(broadcast("ERROR").putExtra("com.velteno.mantraallgod.extra.ERROR_MESSAGE", message));
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
			playerControl = null;
		}
	}

	private Intent broadcast(String name) {
		return new Intent("com.velteno.mantraallgod.broadcast." + name).setPackage(getPackageName());
	}
}
