/*
 * An AudioService for the soundboard that fixes its intent action strings and codes, and turns
 * each start intent into a playback call. onStartCommand matches the intent action against those
 * strings, including three actions that have no getter. Pressing play while already playing
 * restarts from the beginning when the player can seek. Audio focus is asked for only when the
 * service does not hold it yet. Several base hooks are overridden with empty bodies.
 */
package com.velteno.mantraallgod;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * AudioService used by the soundboard.
 */
public class SoundboardService extends AudioService {
    @Override
    final int getPlayCode() {
        return 1;
    }

    @Override
    final int getPauseCode() {
        return 2;
    }

    @SuppressWarnings("SameReturnValue")
	@Override
    public final String getPlayAction() {
        return "com.velteno.mantraallgod.soundboard.action.PLAY";
    }

    @SuppressWarnings("SameReturnValue")
	@Override
    public final String getPauseAction() {
        return "com.velteno.mantraallgod.soundboard.action.PAUSE";
    }

    @SuppressWarnings("SameReturnValue")
	@Override
    public final String getStopAction() {
        return "com.velteno.mantraallgod.soundboard.action.STOP";
    }

    @SuppressWarnings("SameReturnValue")
	@Override
    public final String getNextAction() {
        return "com.velteno.mantraallgod.soundboard.action.SKIP";
    }

    @SuppressWarnings("SameReturnValue")
	@Override
    public final String getPreviousAction() {
        return "com.velteno.mantraallgod.soundboard.action.REWIND";
    }
    /**
     * A null intent or an action that matches nothing is ignored. The last three actions are
     * handled here even though no getter exposes their strings.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.velteno.mantraallgod.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.velteno.mantraallgod.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.velteno.mantraallgod.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.velteno.mantraallgod.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.velteno.mantraallgod.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.velteno.mantraallgod.soundboard.action.URL".equals(action)) {
                handleUrl(intent);
            } else if ("com.velteno.mantraallgod.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.velteno.mantraallgod.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY means the system won't recreate the service after killing it unless new
        // intents arrive.
        return Service.START_NOT_STICKY;
    }
    
    
    @Override
    public IBinder onBind(Intent intent) {
        // Clients that bind get a ServiceBinder wrapping this service instance.
        return new ServiceBinder<>(this);
    }
    
    @Override
    final void play(Intent playIntent) {
        // If we're already playing, replay from the start
        if (playbackState == AudioService.PlaybackState.Playing && playerControl != null
                && playerControl.supports(PlayerController.PlayerCapability.SEEK_TO)) {
            playerControl.seekTo(0);
        }
        super.play(playIntent);
    }

    @Override
    final void requestFocus() {
        // If the request is denied, focusState stays unchanged, so the next call tries again.
        if (focusState != FocusState.Focused && focusRequester != null) {            
            if (focusRequester.requestFocus(AudioManager.STREAM_MUSIC)) {
                focusState = FocusState.Focused;
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(PlaybackState.Playing);
        // The notification shows the now-playing text followed by the playing string in
        // parentheses.
        updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        onPlaybackStarted();
    }
    
    
    
	/**
	 * This hook and the ones below override the base class with empty final bodies, so title,
	 * position, release, pause, notification clearing and completion add no behaviour here.
	 */
	@Override
	protected final void onTitleChanged(String title) {
	}
	
	@Override
	protected final void onPositionChanged(String status, long position) {
    }
    
	@Override
	protected final void releaseResources() {
    }
    
	@Override
	protected final void onPlaybackPaused() {
    }
    
	@Override
    protected final void clearNotification() {
    }
    
	@Override
	protected final void onPlaybackCompleted() {
    }

    
    
    
}
