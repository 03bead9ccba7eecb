/*
 * Shows a playlist of audio tracks in a list, with play, pause, previous and next buttons, a seek
 * bar, shuffle and repeat indicators and per-track context actions, while playback itself runs in
 * a bound AudioService. onStart binds that service and registers three broadcast receivers; onStop
 * saves the playlist, unbinds and unregisters them, so screen updates arrive only between those
 * two calls. The playlist is either built at once from string-array resources or, when expandable,
 * loaded, expanded and saved as JSON by a playlist manager service that answers by broadcast and
 * hands over the result through a static current playlist. Shuffle and repeat modes live in one
 * shared preferences file and are pushed to both the activity's playlist and the service's. Track
 * details are fetched by background tasks under a progress dialog, whose results are posted back
 * through the handler and then shown in a separate info dialog.
 */
package com.velteno.mantraallgod;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.velteno.mantraallgod.AudioService.PlaybackState;
import com.velteno.mantraallgod.Playlist.AdvanceMode;
import com.velteno.mantraallgod.Playlist.RepeatMode;
import com.velteno.mantraallgod.Playlist.ShuffleMode;
import com.velteno.mantraallgod.Playlist.StartMode;

import java.io.File;
import java.io.IOException;

/**
 * This activity shows a audio69676 playlist in a list view. It uses the AudioService
 * and AudioCacheService to play and cache the audio items.
 * It then shows the playlist, current title, playback position, controls, status, etc.
 */
public class Audio69676 extends SherlockListActivity implements View.OnClickListener {

	/** The debug flag. */
	private static boolean debugEnabled = true;
	
	/** Instance of the resource-ID mapper for ActionSherlock. */
	private static ActionBarHelper.ResourceMapper resourceMapper = new ActionBarHelper.ResourceMapper();

	/** The id of the about dialog. */
	private static final int DIALOG_ABOUT = 0;

	/** The id of the track info dialog. */
	static final int DIALOG_TRACK_INFO = 2;

	/** The id of the progress dialog shown while the track info is read. */
	static final int DIALOG_GETTING_TRACK_INFO = 3;
		
	/** The playlist model. */
	private Playlist playlist;
	
	/** Index of first track in list. */
	private int listOffset;

	/** The loaded theme. */
	int themeIndex = -1;
		
	/** The playback source read from the preferences. */ 
	private PlaybackSource playbackSource = PlaybackSource.STREAM;
	
	/** The status toast. */
	private Toast statusToast = null;

	/** The flag indicating if AudioService is bound to this activity. */
	private boolean serviceBound = false;
	
	/** The flag indicating if service binding is in progress. */
	private boolean serviceBinding = false;

	/** The audio service. */
	private AudioService audioService;

	/** The audio cache service. */
	private AudioCacheService audioCacheService;
	
	/** The flag indicating if AudioCacheService is bound to this activity. */
	private boolean cacheBound;

	/** The cache manager. */
	private AudioCacheTask audioCacheTask;

	/** The flag indicating whether to show the "Set as Ringtone" menu option. */
	private boolean ringtoneEnabled = true;

	/** The flag indicating whether to show the "Set as Notification sound" menu option. */
	private boolean notificationEnabled = true;

	/** The flag indicating whether to show the "Set as Alarm sound" menu option. */
	private boolean alarmEnabled = true;

	/** The flag indicating whether to show the "Share track" menu option. */
	private boolean shareEnabled = true;

	/** The flag indicating whether to show the "Share" controls. */
	private boolean shareMenuEnabled = true;

	/** The flag indicating whether the blink state is ON. */
	private boolean blinkState = false;

	/** The handler. */
	private final Handler handler = new Handler();

	/** The seek bar. */
	private SeekBar seekBar;

	/** The time total. */
	private TextView totalTimeView;

	/** The time current. */
	private TextView currentTimeView;
	
	/** True if the refresh progress should be shown once the refresh action is available. */
	private boolean progressPending;

	/** A flag that indicates whether the refresh action should be visible or hidden. */
	private boolean needRefreshAction;

	/** The refresh action menu item. */
	private MenuItem refreshItem;

	/** The main play button. */
	private ImageButton playButton;

	/** The main pause button. */
	private ImageButton pauseButton;

	/** The background image view. */
	private ImageView backgroundImage;
	
	/**
     * Used to restore the list view position and selection when activity is
     * recreated as a result of a configuration change.
     **/
    private Parcelable listState;
    
	/** The flag set to true when the activity is retaining its instance state. */
	private boolean retainingInstance;

	/** The display rotation at creation time, if any. */
	private int rotation = -1;

	/** The flag indicating whether the playlist can be refreshed. */
	private boolean playlistExpandable;
    
	/** Used to show the text "Loading Track" or the name of the currently playing track. */
	private String statusText;

	/** The audio service connection. */
	private ServiceConnection audioConnection = new ServiceConnection() {
    	// Once bound, the service reference is stored and the seek bar refreshed, then the two
    	// playlists are reconciled: a non-empty service playlist with the same source replaces the
    	// activity's own, so both hold one object; an empty or missing service playlist receives
    	// the activity's. A non-empty service playlist from another source leaves both untouched.
    	// Auto-play is turned off in both hand-over branches, so the hand-over does not start a
    	// track.
    	@Override
    	public final void onServiceConnected(ComponentName name, IBinder binder) {
    		audioService = (AudioService)((ServiceBinder)binder).getService();
    		serviceBound = true;
    		updateSeekBar();

    		// Binding to a player that is already paused starts the blinking time display, the
    		// same as the Paused state broadcast does.
    		if (audioService.getState() == PlaybackState.Paused) {
    			if (blinker != null) {
    				blinker.start();
    			}
    		}

    		// playlist is still null when the playlist manager has not yet delivered a loaded
    		// list; then only the indicators below are refreshed and the list is matched later by
    		// PlaylistManagerReceiver.
    		if (playlist != null && audioService != null) {
    			// If the player has a playlist, get it from the player
    			Playlist servicePlaylist = audioService.getPlaylist();
    			if (servicePlaylist != null && servicePlaylist.size() != 0) {
    				if (playlist.hasSameSource(servicePlaylist)) {
    					playlist = servicePlaylist;
    	    			audioService.syncPlaylist();
    	    			audioService.setAutoPlay(false);

    	    			// The adapter gets the service's playlist too, so rows reflect the shared
    	    			// object's current index and state.
    	    			PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
    	    			if (adapter != null) {
    	    				adapter.setPlaylist(servicePlaylist);
    	    			}
    				}
    			} else {
    				// Else assign the activity playlist to the player
    				audioService.setPlaylist(playlist);
    				audioService.syncPlaylist();
    				audioService.setAutoPlay(false);
    			}
    			
    			// Whichever of this callback and refreshList first sees pendingRestore with both
    			// service and playlist present starts track 0 and clears the flag, so the restart
    			// happens once; onCreate resets it to false.
    			if (pendingRestore) {
    				playTrackAt(0);
    				pendingRestore = false;
    			}
    		}
    		
    		// The indicators read the saved modes from preferences, so they are redrawn after
    		// every bind whichever playlist branch ran.
    		updateShuffleIndicator(getShuffleMode());
    		updateRepeatIndicator(getRepeatMode());
    	}

    	// Only the bound flag is cleared here; the audioService field keeps its reference until
    	// onDestroy sets it to null.
    	@Override
    	public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
    };
    	
	/** The cache service connection. */
	private ServiceConnection cacheConnection = new ServiceConnection() {
    	// As soon as the cache service binds, its cache index is loaded from the named data file,
    	// so the entries exist before CacheRefreshTask or the context actions query them.
    	@Override
    	public final void onServiceConnected(ComponentName name, IBinder binder) {
    		audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
    		cacheBound = true;
    		audioCacheService.loadCache("Audio69676_cache.dat");
    	}

    	// The cache task belongs to the lost service, so it is dropped together with the bound
    	// flag.
    	@Override
    	public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheTask = null;
		}
    };

	/** The blink controller that toggles the current time view while playback is paused. */
	private BlinkController blinker = new BlinkController(new Runnable() {
		// Each run sets the time view from blinkState and then flips the flag, so starting from
		// false the first run hides the time and the next shows it; with no time view neither the
		// view nor the flag changes.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});
    	
	/** The audio service receiver. */
	private AudioServiceReceiver audioServiceReceiver;

    /**
     * Handles the broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service is playing this activity's own playlist,
         * so a different playlist in the service never alters this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
            	if ("com.velteno.mantraallgod.broadcast.STATE_CHANGED".equals(action)) {
            		String stateName = intent.getStringExtra("com.velteno.mantraallgod.extra.STATE");
            		int playerType = intent.getIntExtra("com.velteno.mantraallgod.extra.PLAYER_TYPE", 0);
            		// Enum.valueOf throws IllegalArgumentException when the extra names no
            		// constant and NullPointerException when the extra is absent, so the service
            		// must send a PlaybackState name.
            		PlaybackState state = PlaybackState.valueOf(stateName);
            		switch (state) {
            			// Stopped resets position and title; the seek bar is looked up again when
            			// the field is empty, because onStop clears it and only updateSeekBar
            			// reassigns it.
            			case Stopped:
            				if (seekBar == null) {
            					seekBar = (SeekBar)findViewById(R.id.seekbar);
            				} 
            				if (seekBar != null) {
            					seekBar.setProgress(0);
            				}
        					setCurrentTime("0:00");
            				updateControls(false);
            				// Stopping the blinker can leave the time hidden mid-blink, so the
            				// view is forced visible right after.
            				if (blinker != null && currentTimeView != null) {
            					blinker.stop();
            					currentTimeView.setVisibility(View.VISIBLE);
            				}
            				// Only a real track title is cleared; the "no track" text is left in
            				// place.
            				if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            					setTrackTitle("");
            				}
            				break;
            			// updateSeekBar posts progressUpdater, which keeps reposting itself each
            			// second while the service reports playing.
            			case Playing:
                			updateSeekBar();
            				updateControls(true);
            				if (blinker != null && currentTimeView != null) {
            					blinker.stop();
            					currentTimeView.setVisibility(View.VISIBLE);
            				}
            				break;
            			// Pausing keeps the seek position and makes the current time blink; the
            			// play button comes back via updateControls(false).
            			case Paused:
            				updateControls(false);
            				if (blinker != null) {
            					blinker.start();
            				}
            				break;
            			// Preparing means a new track is loading, so its now-playing text is shown
            			// and position and time restart from zero.
            			case Preparing:
            				if (audioService != null) {
            					setTrackTitle(audioService.getNowPlayingText());
            				}
            				updateControls(true);
            				if (blinker != null && currentTimeView != null) {
            					blinker.stop();
            					currentTimeView.setVisibility(View.VISIBLE);
            				}
            				if (seekBar != null) {
            					seekBar.setProgress(0);
            				}
        					setCurrentTime("0:00");
        					break;
        				default:
        					break;
            		}
            		
            		// Redraw the list item for the current track - 
            		// this will have the effect of updating the time counter and stop/pause icons
    				BaseAdapter adapter = (BaseAdapter)getListAdapter();
    				if (adapter != null) {
    					adapter.notifyDataSetChanged();
    				}
            	} else if ("com.velteno.mantraallgod.broadcast.POSITION_CHANGED".equals(action)) {
            		// The position extra defaults to 0 when missing and uses the same units as the
            		// seek bar's maximum, which updateSeekBar sets from the service's duration.
            		if (seekBar != null) {
            			int seekPosition = intent.getIntExtra("com.velteno.mantraallgod.extra.SEEK_POSITION", 0);
            			seekBar.setProgress(seekPosition);
            			setCurrentTime(TimeFormatter.format(seekPosition));
            		}
            	} else if ("com.velteno.mantraallgod.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        			// Missing or empty text becomes the "no track" string. Non-empty text is
        			// blanked when the service is stopped and a real title already shows, matching
        			// the Stopped branch, which clears titles.
        			String nowPlayingText = intent.getStringExtra("com.velteno.mantraallgod.extra.NOW_PLAYING_TEXT");
        			if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
        				nowPlayingText = getString(R.string.no_track);
        			} else {
        				// If the audio service is stopped and a track title is shown, clear the title
        				if (audioService != null) {
        					if (audioService.getState() == PlaybackState.Stopped) {
        						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
        							nowPlayingText = "";
        						}
        					}
        				}
        			}
        			setTrackTitle(nowPlayingText);
        			// Rebuilding the options menu makes onCreateOptionsMenu hand the share
        			// provider a fresh intent built from the new text.
        			supportInvalidateOptionsMenu(); // the share button then shares the new text
            	} else if ("com.velteno.mantraallgod.broadcast.TRACK_CHANGED".equals(action)) {
            		// nothing to do
            	} else if ("com.velteno.mantraallgod.broadcast.ERROR".equals(action)) {
            		// An error message replaces the title; a broadcast without one leaves the
            		// title as it was.
            		String errorMsg = intent.getStringExtra("com.velteno.mantraallgod.extra.ERROR_MESSAGE");
            		if (errorMsg != null) {
            			setTrackTitle(errorMsg);
            		}
            	}
            }
        }
    }
    
    /**
     * Receiver for broadcasts of the audio cache service; it does not react to them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    /** The audio progress updater. */
    private Runnable progressUpdater = new Runnable() {
        // A position of -1 is passed to the seek bar unchanged while the label shows 0:00. The
        // runnable reposts itself through the seek bar every 1000 ms only while the service plays,
        // so a pause ends the chain after one more tick, and a null seek bar after onStop ends it
        // at once.
        @Override
        public final void run() {
        	if (audioService != null) {
        		if (seekBar != null) {
        			int position = audioService.getPosition();
        			if (position != -1) {
                		seekBar.setProgress(position);
            			setCurrentTime(TimeFormatter.format(position)); 
        			} else {
                		seekBar.setProgress(position);
            			setCurrentTime("0:00"); 
            		}
        			if (audioService.isPlaying()) {
        				seekBar.postDelayed(progressUpdater, 1000);
        			}
        		}
        	}
        }
    };
    
    /**
     * Read by onServiceConnected and refreshList; whichever sees it set starts track 0 and clears
     * it. onCreate resets it to false.
     */
    private boolean pendingRestore;
    
	/**
	 * Create the audio list.
	 * @param savedInstanceState contains the saved instance state
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the views and controls, restores dialog and status state from the bundle, then
		// obtains the playlist: a load in progress is left to the manager, an expandable playlist
		// is requested from the manager, and any other playlist is built right here from resource
		// arrays.
		super.onCreate(savedInstanceState);
		
	    // Create the layout views of the context
		setContentView(R.layout.audio_list);
		
		// Inflate the view stub containing the player controls
		ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
		View controlView = null;
		if (controlStub != null) {
			// The stub is filled with the music controls layout; NO_ID keeps the ids declared
			// inside that layout, which the lookups of play, pause and seek bar rely on.
			controlStub.setLayoutResource(R.layout.music_controls);
			controlStub.setInflatedId(View.NO_ID);
			controlView = controlStub.inflate();
			if (controlView == null) {
				// A stub that inflates to nothing is hidden, and the later button lookups simply
				// find no views.
				controlStub.setVisibility(View.GONE);
			} else {
				TextView headingText = controlView.findViewById(R.id.track_title);
				if (headingText != null) {
					try {
						// Color.parseColor throws IllegalArgumentException for a string it cannot
						// read; catching it leaves the heading in its layout color.
						headingText.setTextColor(Color.parseColor("#bebebe"));
					} catch (IllegalArgumentException ex) {
						// Ignore Exception - this should not happen
					}
				}
			}
		}
		
		// Set the listeners for the buttons
		if (playButton == null) {
			// Every control, including the shuffle and repeat boxes, routes clicks to this
			// activity's onClick, which dispatches on the view id.
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);			
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);			
		}
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);			
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);			
		}
		
		View box = findViewById(R.id.indicator_shuffle_box);
		if (box != null) {
			box.setOnClickListener(this);
		}
		box = findViewById(R.id.indicator_repeat_box);
		if (box != null) {
			box.setOnClickListener(this);
		}

		// Prepare the action bar
		if (themeIndex == -1) {
			themeIndex = ActionBarHelper.getThemeIndex(this);
		}
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// The drawable is found by name through the resource mapper at runtime rather than by
			// a compiled id.
			ActionBarHelper.initActionBar(actionBar, false, resourceMapper.getResourceId(this, "button_grid"));
			ActionBarHelper.applyTheme(this, actionBar, themeIndex);
		}

		// Get the list view and register for each item's context menu
		ListView listView = getListView();
		// A long press on a row then calls onCreateContextMenu with that row's position.
		registerForContextMenu(listView);
		
		// Load the background image
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			Resources res = getResources();
			ImageHelper.setBackgroundImage(backgroundImage, res, R.drawable.audio69676_background_image);
		}
		
		// Set translucent background to the background frosting
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			frosting.setBackgroundColor(0x7f333333); // 50% transparent gray
		}
		
		// trackInfoPending is true when the info dialog was open or a lookup was running at save
		// time; it makes the playlist load below ask for a max age of 0 instead of one day.
		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			// These values let onPrepareDialog refill the info dialog after recreation;
			// GettingTrackInfo is stored only when a lookup was running, so a missing key reads as
			// null.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				trackInfoPending = true;
			}
			
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
    		trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
    		trackArtist = savedInstanceState.getString("TrackInfoArtist");
    		trackYear = savedInstanceState.getString("TrackInfoYear");
    		trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
    		trackDescription = savedInstanceState.getString("TrackInfoDescription");
    		trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
    		statusText = savedInstanceState.getString("StatusText");
    		// setTrackTitle also stores the text back into statusText, so a restored title
    		// survives the next save as well.
    		if (statusText != null) {
        		setTrackTitle(statusText);
    		}
			
			// A spinner that could not be shown before the menu existed is remembered here and
			// applied in onCreateOptionsMenu.
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
    		needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
    		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		pendingRestore = false;
		// While the manager is still loading, no second request is sent; its PLAYLIST_LOADED or
		// PLAYLIST_EXPANDED broadcast will deliver the list.
		if (Audio69676_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				// Expandability is computed only on a fresh start; after recreation the saved flag
				// from the bundle is kept.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio69676_track_types, R.array.Audio69676_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio69676_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio69676_track_types, R.array.Audio69676_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A normal start passes DateUtils.DAY_IN_MILLIS, 86,400,000 ms; a pending
				// track-info dialog passes 0 instead.
				long maxAge = trackInfoPending ? 0L : DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAge);
			} else {
				// The playlist is built from four parallel arrays (files, titles, descriptions,
				// types) with the saved shuffle and repeat modes, and owned by this class's name.
				Playlist.PlaylistExpander expander = (new Playlist.PlaylistExpander(this))
	    		.setName("Audio69676/playlist_491596_325493_69676")
	    		.setTracks(this, R.array.Audio69676_track_files, R.array.Audio69676_track_titles, 
	        			R.array.Audio69676_track_descriptions, R.array.Audio69676_track_types)
	        	.setStartMode(StartMode.AUTOMATIC)
	        	.setShuffleMode(getShuffleMode())
	        	.setRepeatMode(getRepeatMode())
	        	.setOwner(getClass().getName());
				playlist =  expander.build();
				// refreshList creates the adapter the first time and restores the last scroll
				// position.
				refreshList(listView);
			}
		}
		
		// Set the audio stream to music 
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        ActivityLifecycleTracker.onCreate(this);
        
        CrashReporter.init(this);

        // The display rotation is recorded at creation; it stays -1 when no default display is
        // returned.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            rotation = d.getRotation();
        }
	}	

	/**
	 * Binding is requested only when neither bound nor already binding, so a bind still in
	 * progress is not repeated; each receiver is registered only while its field is null, matching
	 * onStop, which unregisters and nulls them.
	 */
	@Override
    protected void onStart() {
    	super.onStart();
    	ActivityLifecycleTracker.onStart(this);
    	ActionBarHelper.updateTheme(getSupportActionBar(), themeIndex);

    	// Read the playback source from the preferences file
    	playbackSource = PodcastPreferences.getPlaybackSource(this);

    	// Bind to the audio service
    	if (!serviceBound && !serviceBinding) {
    		serviceBinding = true;
    		// The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
    		// the service if it is not running.
    		Intent intent = new Intent("com.velteno.mantraallgod.audio.action.START", null, this, AudioService.class);
    		intent.putExtra("com.velteno.mantraallgod.extra.PLAYER_TYPE", 0);
    		bindService(intent, audioConnection, BIND_AUTO_CREATE);
    	}
    	
    	if (audioServiceReceiver == null) {
    		// The filter must list each action AudioServiceReceiver handles; an action added there
    		// needs adding here too.
    		IntentFilter intentFilter = new IntentFilter("com.velteno.mantraallgod.broadcast.STATE_CHANGED");
    		intentFilter.addAction("com.velteno.mantraallgod.broadcast.NOW_PLAYING_TEXT_CHANGED");
    		intentFilter.addAction("com.velteno.mantraallgod.broadcast.POSITION_CHANGED");
    		intentFilter.addAction("com.velteno.mantraallgod.broadcast.TRACK_CHANGED");
    		intentFilter.addAction("com.velteno.mantraallgod.broadcast.ERROR");
    		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      
    		audioServiceReceiver = new AudioServiceReceiver();
    		if (audioServiceReceiver != null)  {
    			registerReceiver(audioServiceReceiver, intentFilter);
    		}
    	}
    	
    	if (ringtoneReceiver == null) {
    		IntentFilter intentFilter = new IntentFilter("com.velteno.mantraallgod.SetRingtoneService.RINGTONE_SET");
    		intentFilter.addAction("com.velteno.mantraallgod.SetRingtoneService.ERROR");
    		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      
    		ringtoneReceiver = new SetRingtoneReceiver();
    		if (ringtoneReceiver != null)  {
    			registerReceiver(ringtoneReceiver, intentFilter);
    		}
    	}
    	
    	// These five actions are the replies of the playlist manager that PlaylistManagerReceiver
    	// handles.
    	if (playlistManagerReceiver == null) {
    		IntentFilter intentFilter = new IntentFilter(
    				"com.velteno.mantraallgod.Audio69676.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		intentFilter.addAction("com.velteno.mantraallgod.Audio69676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		intentFilter.addAction("com.velteno.mantraallgod.Audio69676.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		intentFilter.addAction("com.velteno.mantraallgod.Audio69676.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		intentFilter.addAction("com.velteno.mantraallgod.Audio69676.PlaylistManager.broadcast.ERROR");
    		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

    		playlistManagerReceiver = new PlaylistManagerReceiver();
    		if (playlistManagerReceiver != null)  {
    			registerReceiver(playlistManagerReceiver, intentFilter);
    		}
    	}
    	
    	// Start updating the audio's progress
    	updateSeekBar();
    }
    
	/**
	 * Returning to a stopped screen re-syncs an expandable playlist from the manager's status:
	 * EXPANDED asks for a new expansion and SAVED reloads with a one-day max age; any other status
	 * changes nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			ActivityLifecycleTracker.onRestart();
			PlaylistStatus status = Audio69676_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
	    		expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
    /*
     * Called when activity is resumed following a pause.
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
    	// Both onSaveInstanceState and onRestoreInstanceState fill listState; the next resume
    	// applies it to the list view and clears it, so it is used once.
    	super.onResume();
    	if (listState != null) {
    		getListView().onRestoreInstanceState(listState);
    		listState = null;
    	}
    	ActivityLifecycleTracker.onResume(this);
    }
    
    @Override
	public void onBackPressed() {
    	ActivityLifecycleTracker.onBackPressed(this);
    	super.onBackPressed();
    }

    /**
     * Each pause stores the list scroll position and player state in the activity's preferences,
     * which refreshList reads back.
     */
    @Override
    protected void onPause() {
    	ActivityLifecycleTracker.onPause(this);
    	super.onPause();
    	savePlaybackPosition();
    	// retainingInstance becomes true in onRetainNonConfigurationInstance and is reset here at
    	// the next pause.
    	retainingInstance = false;
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    /*
     * Called when activity will no longer be visible.
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
    	// Stopping saves an expandable playlist unless the manager is already saving, cancels the
    	// cache refresh, releases the service bind and all three receivers, and drops cached
    	// views.
    	super.onStop();
    	
    	if (playlistExpandable && !Audio69676_PlaylistManager.isSaving(this)) {
    		savePlaylist();
    	}
    	
    	if (cacheRefreshTask != null) {
    		cacheRefreshTask.cancel(true);
    		cacheRefreshTask = null;
    	}
    	
    	// Unbinding happens once a bind was requested, completed or not. Both flags are reset so
    	// onStart binds again.
    	if (serviceBound || serviceBinding) {
    		unbindService(audioConnection);
    		serviceBound = false;
    		serviceBinding = false;
    	}

    	if (audioServiceReceiver != null) {
    		unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
    	}

    	if (ringtoneReceiver != null) {
    		unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
    	}
    
    	if (playlistManagerReceiver != null) {
    		unregisterReceiver(playlistManagerReceiver);
    		playlistManagerReceiver = null;
    	}
    	
    	// With titleView null, updateSeekBar writes the now-playing title again on the next start;
    	// seekBar is re-found there too.
    	titleView = null;
    	seekBar = null;
    	
    	// Any refresh spinner is removed and progressPending cleared, so a stopped screen never
    	// restores a stale spinner.
    	hideRefreshProgress();
    	ActivityLifecycleTracker.onStop(this);
    }
    
    /*
     * Called before activity is destroyed.
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
    	// Destruction cancels any running info lookup and drops the item and service references.
    	ActivityLifecycleTracker.onDestroy(this);
    	super.onDestroy();

    	if (infoTask != null) {
    		infoTask.cancel(true);
    		infoTask = null;
    	}
    	
    	trackInfoItem = null;
    	
    	audioService = null;
    	// The blinking time of a paused track ends with the screen.
    	blinker.stop();
    	
    	// Both drawables are cleared so the view no longer holds the background bitmap.
    	if (backgroundImage != null) {
    		backgroundImage.setImageDrawable(null);
    		backgroundImage.setBackgroundDrawable(null);
    		backgroundImage = null;
    	}
    }
    
    /*
     * Called when system destroys activity and wants to save instance state.
     * @see android.app.Activity#onRetainNonConfigurationInstance()
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
    	// Marks a configuration-change restart; the flag lasts until the next onPause.
    	retainingInstance = true;
    	return super.onRetainNonConfigurationInstance();
    }

    /*
     * Called before the activity is destroyed to save the current state.
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle icicle) {
    	// Every key written here is read back in onCreate or onRestoreInstanceState under the same
    	// name. The dialog's scroll offset is saved only while it is showing; otherwise onCreate
    	// falls back to 0.
    	super.onSaveInstanceState(icicle);
        listState = getListView().onSaveInstanceState();
        icicle.putParcelable("listState", listState);
    	if (trackInfoItem != null) {
    		icicle.putParcelable("GettingTrackInfo", trackInfoItem);
    	}
    	icicle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	if (showingTrackInfo && trackInfoView != null) {
    		View scroller = trackInfoView.findViewById(R.id.scrollview);
    		if (scroller != null) {
    			trackInfoScrollY = scroller.getScrollY();
    			icicle.putInt("TrackInfoScrollY", trackInfoScrollY);
    		}
    	}
    	icicle.putString("TrackInfoTitle", trackTitle);
    	icicle.putString("TrackInfoAlbum", trackAlbum);
    	icicle.putString("TrackInfoArtist", trackArtist);
    	icicle.putString("TrackInfoYear", trackYear);
    	icicle.putString("TrackInfoShoutcast", trackShoutcast);
    	icicle.putString("TrackInfoDescription", trackDescription);
    	icicle.putBoolean("StartProgressWhenActionReady", progressPending);
    	icicle.putBoolean("NeedRefreshAction", needRefreshAction);
    	icicle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	icicle.putString("StatusText", statusText);    	
    }
    
    /*
     * Called when a saved instance state is being restored.
     * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	// This runs after onStart and before onResume, which is where the restored list state is
    	// applied.
    	super.onRestoreInstanceState(savedInstanceState);
    	listState = savedInstanceState.getParcelable("listState");
    }
    
	/**
	 * Ask the playlist manager service to expand the playlist.
	 */
	private void expandPlaylist() {
		// The manager receives a playlist carrying name and modes but built without setTracks; the
		// tracks are named by the four resource ids in the intent instead. It expands and saves
		// the list and replies by PLAYLIST_EXPANDED or an ERROR broadcast, while the spinner
		// shows.
		Intent intent = new Intent("com.velteno.mantraallgod.Audio69676.PlaylistManager.action.EXPAND", null, 
				getApplicationContext(), Audio69676_PlaylistManager.class);
		
		// Create a playlist struct
		Playlist.PlaylistExpander expander = (new Playlist.PlaylistExpander(this))
    		.setName("Audio69676/playlist_491596_325493_69676")
    		.setStartMode(StartMode.AUTOMATIC)
    		.setShuffleMode(getShuffleMode())
    		.setRepeatMode(getRepeatMode())
    		.setOwner(getClass().getName());
		
		Playlist pl = expander.build();
		// When build returns null, a toast reports it and the list is redrawn from the playlist
		// the activity already has.
		if (pl != null) {
			Audio69676_PlaylistManager.setCurrentPlaylist(pl);
			intent.putExtra("com.velteno.mantraallgod.PlaylistManager.extra.FILES_RES_ID", R.array.Audio69676_track_files);
			intent.putExtra("com.velteno.mantraallgod.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio69676_track_titles);
			intent.putExtra("com.velteno.mantraallgod.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio69676_track_descriptions);
			intent.putExtra("com.velteno.mantraallgod.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio69676_track_types);
			intent.putExtra("com.velteno.mantraallgod.PlaylistManager.extra.FILENAME", "Audio69676_playlist.json");
			intent.putExtra("com.velteno.mantraallgod.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}
	
	/**
	 * Refresh the ListView's playlist of tracks.
	 */
	private void refreshList(ListView listView) {
		// The adapter is created once and later only given the new playlist, so the list view
		// keeps its adapter. The scroll restore uses the index and top offset saved by
		// savePlaybackPosition; for example index 5 with top -12 puts row 5 twelve pixels above
		// the list's top edge.
		if (listView != null) {
			if (getListAdapter() == null) {
	    		PlaylistAdapter adapter = new PlaylistAdapter(this, 
	    				playlist, R.layout.audio_list_row_audio69676);
	    		setListAdapter(adapter);
	    	} else {
	    		PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
	    		if (adapter != null) {
	    			adapter.setPlaylist(playlist);
	    		}
	    	}
	    	
	    	// Get the previous selected item 
	    	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	    	if (prefs != null) {
	    		int index = prefs.getInt("listIndex", 0);
	    		int top = prefs.getInt("listTop", 0);
	    		getListView().setSelectionFromTop(index, top);
			}
	    	
	    	// Restart from the first track, if necessary
	    	if (pendingRestore && playlist != null && audioService != null) {
				// Track 0 starts only when the service is stopped, or paused on a different
				// playlist; a playing service or a pause on this list is left alone.
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
	    		if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
	    			playTrackAt(0);
	    		}
	    		pendingRestore = false;
	    	}
		}
	}
    
    /**
     * Play the track at the specified index.
     * 
     * @param trackIndex the index of the selected track
     */
    private void playTrackAt(int  trackIndex) {
		// The playlist's current index moves first, even when playback cannot start below.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		// The item is read through the adapter, so trackIndex must be a valid adapter row; a null
		// item or missing service skips playback.
		AudioItem item = (AudioItem)getListAdapter().getItem(trackIndex);
    	if (item != null && audioService != null) {
    		audioService.setPlaylist(playlist);
    		audioService.syncPlaylist();
    		audioService.setAutoPlay(false);
    		// startService delivers the play command with the index and keeps the service running
    		// beyond the bind; titleView is cleared so updateSeekBar rewrites the title for the
    		// new track.
    		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    		intent.putExtra("com.velteno.mantraallgod.extra.TRACK_INDEX", trackIndex);
    		startService(intent);
    		titleView = null;
    		// When not yet bound, the same intent is also used to bind, and onServiceConnected
    		// refreshes the seek bar; otherwise it is refreshed right away.
    		if (!serviceBound) {
    			serviceBinding = true;
    			bindService(intent, audioConnection, BIND_AUTO_CREATE);
    		} else {
        		updateSeekBar();
        	}
    	}
    }
	
    /* (non-Javadoc)
     * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
     */
    @Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		// List positions map to playlist indices by adding listOffset; with offset 0, row 3 plays
		// track 3, and negative results are ignored.
		int trackIndex = listOffset + position;
		if (trackIndex >= 0) {
			playTrackAt(trackIndex);
		}
		
		super.onListItemClick(listView, view, position, id);
	}

	
    /**
     * The repeat mode goes to the service, the activity's playlist, the indicator and the shared
     * preferences file that getRepeatMode reads; commit writes synchronously. A toast appears only
     * for a non-empty message, so the menu paths, which pass null, stay silent.
     */
    private void setRepeatMode(RepeatMode repeatMode, String statusMessage) {
    	if (audioService != null) {
    		audioService.setRepeatMode(repeatMode);
    	}
    	if (playlist != null) {
    		playlist.setRepeatMode(repeatMode);
    	}
    	
    	updateRepeatIndicator(repeatMode);
    	
    	SharedPreferences prefs = getSharedPreferences("com.velteno.mantraallgod.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}   	
    	
		if (statusMessage != null && statusMessage.length() > 0) {
			showStatusToast(statusMessage);
		}
    }
    
    /**
     * Turning shuffle on reshuffles the activity's playlist; the service's playlist is reshuffled
     * only when there is no activity playlist or hasSameOrder reports a difference from it.
     * Turning shuffle off only sets the mode and reorders nothing here.
     */
    private void setShuffleMode(ShuffleMode shuffle, String statusMessage) {
    	if (playlist != null) {
    		playlist.setShuffleMode(shuffle);
    		if (shuffle == ShuffleMode.SHUFFLE) {
    			playlist.shuffle();
    		}
    	}
    	
    	Playlist servicePlaylist = null;
    	if (audioService != null) {
    		servicePlaylist = audioService.getPlaylist();
    	}
    	if (servicePlaylist != null) {
    		servicePlaylist.setShuffleMode(shuffle);
    		if (shuffle == ShuffleMode.SHUFFLE) {
    			if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
    				servicePlaylist.shuffle();
    			}
    		}
    	}
    
    	updateShuffleIndicator(shuffle);
    	
    	SharedPreferences prefs = getSharedPreferences("com.velteno.mantraallgod.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffle.name());
				editor.commit();
			}
		}   	

		if (statusMessage != null && statusMessage.length() > 0) {
			showStatusToast(statusMessage);
		}
    }
    
    /**
     * The saved preference wins and defaults to OFF. Enum.valueOf never returns null, so the
     * playlist and service fallbacks below are reached only without a preferences object, and a
     * stored string that names no constant throws.
     */
    private RepeatMode getRepeatMode() {
    	RepeatMode repeatMode = null;
    	
    	SharedPreferences prefs = getSharedPreferences("com.velteno.mantraallgod.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.getRepeatMode();
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = RepeatMode.OFF;
				}
			}
    	}
		
    	return repeatMode;
    }
    
    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL, with the same
     * throwing rule for unknown names.
     */
    private ShuffleMode getShuffleMode() {
    	ShuffleMode shuffleMode = null;
    	
    	SharedPreferences prefs = getSharedPreferences("com.velteno.mantraallgod.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.getShuffleMode();
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = ShuffleMode.SEQUENTIAL;
				}
			}
    	}
		
    	return shuffleMode;
    }

    private void savePlaybackPosition() {
		// The first visible row and its pixel top are kept so refreshList can restore the exact
		// scroll; an empty list stores top 0.
		int listIndex = getListView().getFirstVisiblePosition();
		View firstView = getListView().getChildAt(0);
		int listTop = (firstView == null) ? 0 : firstView.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
		    	editor.putInt("listIndex", listIndex);
		    	editor.putInt("listTop", listTop);
		    	// Player state and current track are written only when a playlist exists; the
		    	// scroll values are written in every case.
		    	if (playlist != null) {
		    		editor.putString("playerState", playlist.getPlayerState().name());
		    		editor.putInt("currentTrack", playlist.getCurrentIndex()); 
		    	}
		    	editor.commit();
			}
		}
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Two menu resources are inflated in turn; the share item is kept only when enabled and
		// the refresh item only when the playlist is expandable.
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
				
		if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
                if (shareActionProvider != null) {
                    String historyFileName = "share_history.xml";
                    shareActionProvider.setHistoryFileName(historyFileName);
                    // The share intent is built from the now-playing state at menu creation;
                    // supportInvalidateOptionsMenu rebuilds the menu when the text changes.
                    shareActionProvider.setShareIntent(buildShareIntent());
                }
            }
    	} else {
            menu.removeItem(R.id.share);
    	}
		
		inflater.inflate(R.menu.default_options_menu, menu);
		if (needRefreshAction) {
    		refreshItem = menu.findItem(R.id.refresh);    		
    		// A spinner requested before the menu existed is shown now that refreshItem is
    		// available.
    		if (progressPending) {
    			showRefreshProgress();
    		}
    	} else {
    		refreshItem = null;
    		menu.removeItem(R.id.refresh);
    	}
		
		return super.onCreateOptionsMenu(menu);
	}

	/*
	 * Called each time the menu button is pressed.
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check marks are set from the saved modes each time the menu opens, so changes made with
		// the indicator boxes show up here.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				ShuffleMode shuffleMode = getShuffleMode();
				// SEQUENTIAL marks the off item and any other mode marks the on item.
				int itemId = (shuffleMode == ShuffleMode.SEQUENTIAL)
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = shuffleMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				RepeatMode repeatMode = getRepeatMode();				
				int itemId;
				// Each repeat mode checks its own item; an unknown mode falls back to the off
				// item.
				switch (repeatMode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem item = repeatMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/*
	 * Called when option menu item is selected.
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Shuffle choices leave handled false, so those items also pass on to ActionBarHelper and
		// the superclass; repeat choices count as handled only when a playlist exists.
		boolean handled = false;
		
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, 
						audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved first so refreshList can restore it once the
				// expanded playlist arrives.
				savePlaybackPosition();
				expandPlaylist();
				handled = true;
				break;
			case R.id.share:
    			Intent intent = buildShareIntent();
    			startActivity(intent);
    			handled = true;
    			break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				if (isPlayingCurrentPlaylist() && audioService.hasCurrentTrack()) {
					// The selected row is the playlist's current index minus listOffset, the
					// inverse of onListItemClick's mapping.
					getListView().setSelection(playlist.getCurrentIndex() - listOffset);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			default:
				// Do nothing
				break;
		}
		
		// The item goes to ActionBarHelper and then the superclass only while no earlier step has
		// handled it.
		return handled 
			|| ActionBarHelper.handleOptionsItem(this, item) 
			|| super.onOptionsItemSelected(item);
	}


    /**
     * Return true if the audio player is playing the track from the current playlist.
     * 
     * @return true if the audio player is playing the track from the current playlist
     */
    private boolean isPlayingCurrentPlaylist() {
    	// This is the gate used by the receiver, controls and seek bar: true only when both exist
    	// and the service holds this same playlist.
    	return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

    /* (non-Javadoc)
     * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
     */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		// Each added item's group id selects the action that onContextItemSelected runs, and its
		// item id carries the row position.
		super.onCreateContextMenu(menu, view, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = 
			(AdapterView.AdapterContextMenuInfo)menuInfo;
		int trackIndex = info.position + listOffset;
		// A row beyond the playlist gets no header or items from this method.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				String title = audioItem.getTitle();
				menu.setHeaderTitle(title);
	               		
				// Add the menu item that gets track information
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
	    	} else {
	    		// Failed to get the audio item for this position 
	    		// identify the item by its position in the list
	    		menu.setHeaderTitle(R.string.audio_context_menu_title);
	    	}
				
			// The ringtone choice needs a phone radio; notification and alarm choices do not.
			if (ringtoneEnabled && isPhoneAvailable()) {
				// Create the "Set as Ringtone" menu option
	    		menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				// Create the "Set as Notification Sound" menu option
	    		menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
	    		
			if (alarmEnabled) {
				// Create the "Set as Alarm Sound" menu option
	    		menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
	    		
			if (shareEnabled) {
				// Create the menu item that shares this track
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}				
		}
	}
	
    /* (non-Javadoc)
     * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
     */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// The row position from the item id is shifted by listOffset to get the track index; an id
		// of -1 goes straight to the superclass.
		boolean result = true;
		
		int groupId = item.getGroupId();
		int position = item.getItemId();
		if (position != -1) {
			position += listOffset;
		
			switch (groupId) {
			
				// Groups 1 to 3 select the RingtoneManager type; each enabled flag is checked
				// again before acting.
				case 1:
					if (ringtoneEnabled) {
						setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					}
					break;
					
				case 2:
					if (notificationEnabled) {
						setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
					
				case 3:
					if (alarmEnabled) {
						setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					}
					break;
					
				// Group 4 shares the chosen track as plain text, falling back to the app name when
				// the built text is empty.
				case 4:
					Intent shareIntent = null;
					if (shareEnabled) {
						if (playlist != null) {						
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String trackInfo = buildShareText(audioItem);
		    	    			if (trackInfo.length() == 0) {
		    	    				trackInfo = getString(R.string.listening_to, 
		    	    						ActionBarHelper.getAppName(this, themeIndex));
		    	    			}

		    	    			shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackInfo);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, 
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, 
									Toast.LENGTH_LONG).show();
						}
						
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
					
				// Group 6 stores the item and shows the progress dialog; onPrepareDialog then
				// starts the lookup.
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							trackInfoItem = audioItem;						
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
					
				// Groups 11 and 12 download a cacheable, non-live track, through the bound cache
				// service or else by starting it with a DOWNLOAD intent; 11 asks for auto-play and
				// 12 does not, in both paths.
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable()) {
							if (!audioItem.getSource().isLiveStream()) {
								if (audioCacheService != null) {
				    				audioCacheService.download(audioItem.getUri(), false, true);
				    			} else {
				    				Intent intent = new Intent("com.velteno.mantraallgod.AudioCache.action.DOWNLOAD", 
				    						null, getApplicationContext(), AudioCacheService.class);
				    				intent.putExtra("com.velteno.mantraallgod.extra.FROM_URI", audioItem.getUri());
				    				intent.putExtra("com.velteno.mantraallgod.extra.AUTOPLAY", true);
				    				startService(intent);
				    			}
							}
						}
					}
					break;
					
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable()) {
							if (!audioItem.getSource().isLiveStream()) {
								if (audioCacheService != null) {
				    				audioCacheService.download(audioItem.getUri(), false, false);
				    			} else {
				    				Intent intent = new Intent("com.velteno.mantraallgod.AudioCache.action.DOWNLOAD", 
				    						null, getApplicationContext(), AudioCacheService.class);
				    				intent.putExtra("com.velteno.mantraallgod.extra.FROM_URI", audioItem.getUri());
				    				intent.putExtra("com.velteno.mantraallgod.extra.AUTOPLAY", false);
				    				startService(intent);
				    			}
							}
						}
					}
					break;
					
				// Cancelling a download needs the bound cache service; without it nothing happens.
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.getUri());
						}
					}
					break;
					
				case 14:
					playTrackAt(position);
					break;
					
				case 15:
					playTrackAt(position);
					break;
					
				// Pause applies only when the chosen row is the current track of the playlist the
				// service holds.
				case 16:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
							
						startService(new Intent(audioService.getPauseAction(), null, this, 
							audioService.getClass()));
					}
					break;
					
				// Stop follows the same rule as pause: the row must be the service's current track
				// of this playlist.
				case 17:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
						
						startService(new Intent(audioService.getStopAction(), null, this, 
							audioService.getClass()));
					}
					break;
					
				// Resetting the current track seeks the player to 0 and clears its cached
				// progress; for any other track only the cached progress is cleared, which needs
				// the cache service. The list is redrawn only when a reset took place.
				case 18:
					if (audioService != null && playlist != null) {
						boolean reset = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
							audioService.syncPlaylist();
							audioService.setAutoPlay(false);
							
							// Reset the position of the current track
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getTrackUri(position), 0);
							}
							
							reset = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getTrackUri(position), 0);
								reset = true;
							}
						}
						
						if (reset) {
							BaseAdapter adapter = (BaseAdapter)getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
					
				// The cached file is deleted through the bound service, or else by starting the
				// service with a DELETE intent.
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCached(audioItem.getUri());
							} else {
					    		// If the cache service is not bound, ask a new service instance to delete the file
								Intent intent = new Intent("com.velteno.mantraallgod.AudioCache.action.DELETE", 
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.velteno.mantraallgod.extra.FROM_URI", audioItem.getUri());
								startService(intent);
							}
						}
					}
					break;
					
				default:
					result = super.onContextItemSelected(item);
					break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		
		return result;
	}
	
    /**
     * Used to create dialogs on demand to show an error message or get data from the user.
     *
     * @param id the dialog constant
     * @return a dialog object 
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	// The info dialog's view is kept in trackInfoView so onPrepareDialog and
    	// onSaveInstanceState can reach it; OK and cancel both clear showingTrackInfo so a
    	// recreation does not reopen it.
    	Dialog dialog = null;
    	
    	switch (id) {
	    	case DIALOG_ABOUT:
	    		dialog = DialogFactory.create(this);
	    		break;
	    		
	    	case DIALOG_TRACK_INFO:
	    		LayoutInflater factory = LayoutInflater.from(this);
	    		trackInfoView = factory.inflate(R.layout.audio_track_info, null);
	    		dialog = new AlertDialog.Builder(this)
	    			.setTitle(R.string.track_info_dialog_title)
	    			.setView(trackInfoView)
	    			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	    				@Override
	    				public final void onClick(DialogInterface dialog, int whichButton) {
	    					showingTrackInfo = false;
	    				}
		    		})
	    			.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    				@Override
		        		public final void onCancel(DialogInterface dialog) {
		        			showingTrackInfo = false;
		         		}
		    		})
	    			.create();
	    		break;
	    		
	    	case DIALOG_GETTING_TRACK_INFO:
	    		ProgressDialog progressDialog = new ProgressDialog(this);
	    		progressDialog.setMessage(getString(R.string.getting_track_info));
	    		progressDialog.setIndeterminate(true);
	    		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    			@Override
	        		public final void onCancel(DialogInterface dialog) {
	        			// Cancelling the progress dialog stops a running lookup and removes the
	        			// dialog, so its next showing creates it afresh; with no task running,
	        			// nothing is done.
	        			if (infoTask != null) {
	        				infoTask.cancel(true);
	        				infoTask = null;
	        				trackInfoItem = null;
	        	    		removeDialog(DIALOG_GETTING_TRACK_INFO);
	        			}
	         		}
	    		});
	    		
	    		dialog = progressDialog;
	    		break;
	    		
    		default:
    			dialog = super.onCreateDialog(id);
    			break;
    	}
    	return dialog;
    }	
   
    /*
     * Prepare each created dialog for showing (reuse).
     * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	// For the info dialog, the title falls back to a "no title" text, and each of the five
    	// optional fields is shown with its heading and divider only when non-empty, or hidden
    	// with them otherwise.
    	super.onPrepareDialog(id, dialog);
    	if (id == DIALOG_TRACK_INFO) {
    		if (showingTrackInfo && trackInfoView != null) {
    			TextView view = trackInfoView.findViewById(R.id.title_text);
    			if (view != null) {
    				if (trackTitle != null && trackTitle.length() > 0) {
    					view.setText(trackTitle);
    				} else {
    					view.setText(getString(R.string.track_has_no_title));
    				}   			
    			}
    			
    			// Set the artist
    			View heading = trackInfoView.findViewById(R.id.artist_heading);
    			View line = trackInfoView.findViewById(R.id.artist_line);
    			view = trackInfoView.findViewById(R.id.artist_text);
    			if (trackArtist != null && trackArtist.length() > 0) {
        			if (heading != null) {
        				heading.setVisibility(View.VISIBLE);
        			}
    				if (line != null) {
    					line.setVisibility(View.VISIBLE);
    				}
    				if (view != null) {
    					view.setText(trackArtist);
    					view.setVisibility(View.VISIBLE);
    				}
    			} else {
        			if (heading != null) {
        				heading.setVisibility(View.GONE);
        			}
    				if (line != null) {
    					line.setVisibility(View.GONE);
    				}
    				if (view != null) {
    					view.setVisibility(View.GONE);
    				}
    			}
    			
    			// Set the album
    			heading = trackInfoView.findViewById(R.id.album_heading);
    			line = trackInfoView.findViewById(R.id.album_line);
    			view = trackInfoView.findViewById(R.id.album_text);
    			if (trackAlbum != null && trackAlbum.length() > 0) {
        			if (heading != null) {
        				heading.setVisibility(View.VISIBLE);
        			}
    				if (line != null) {
    					line.setVisibility(View.VISIBLE);
    				}
    				if (view != null) {
    					view.setText(trackAlbum);
    					view.setVisibility(View.VISIBLE);
    				}
    			} else {
        			if (heading != null) {
        				heading.setVisibility(View.GONE);
        			}
    				if (line != null) {
    					line.setVisibility(View.GONE);
    				}
    				if (view != null) {
    					view.setVisibility(View.GONE);
    				}
    			}
    			
    			// Set the year
    			heading = trackInfoView.findViewById(R.id.year_heading);
    			line = trackInfoView.findViewById(R.id.year_line);
    			view = trackInfoView.findViewById(R.id.year_text);
    			if (trackYear != null && trackYear.length() > 0) {
        			if (heading != null) {
        				heading.setVisibility(View.VISIBLE);
        			}
    				if (line != null) {
    					line.setVisibility(View.VISIBLE);
    				}
    				if (view != null) {
    					view.setText(trackYear);
    					view.setVisibility(View.VISIBLE);
    				}
    			} else {
        			if (heading != null) {
        				heading.setVisibility(View.GONE);
        			}
    				if (line != null) {
    					line.setVisibility(View.GONE);
    				}   				
    				if (view != null) {
    					view.setVisibility(View.GONE);
    				}
    			}
    			
    			// Set the shoutcast
    			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
    			line = trackInfoView.findViewById(R.id.shoutcast_line);
    			view = trackInfoView.findViewById(R.id.shoutcast_text);
    			if (trackShoutcast != null && trackShoutcast.length() > 0) {
        			if (heading != null) {
        				heading.setVisibility(View.VISIBLE);
        			}
    				if (line != null) {
    					line.setVisibility(View.VISIBLE);
    				}
    				if (view != null) {
    					view.setText(trackShoutcast);
    					view.setVisibility(View.VISIBLE);
    				}
    			} else {
        			if (heading != null) {
        				heading.setVisibility(View.GONE);
        			}
    				if (line != null) {
    					line.setVisibility(View.GONE);
    				}  
    				if (view != null) {
    					view.setVisibility(View.GONE);
    				}  
    			}
    			
    			// Set the description
    			heading = trackInfoView.findViewById(R.id.description_heading);
    			line = trackInfoView.findViewById(R.id.description_line);
    			view = trackInfoView.findViewById(R.id.description_text);
    			if (trackDescription != null && trackDescription.length() > 0) {
        			if (heading != null) {
        				heading.setVisibility(View.VISIBLE);
        			}
    				if (line != null) {
    					line.setVisibility(View.VISIBLE);
    				}
    				if (view != null) {
    					view.setText(trackDescription);
    					view.setVisibility(View.VISIBLE);
    					// The saved scroll offset is applied in a posted runnable, so it runs
    					// after the dialog's content has been laid out.
    					final ScrollView scroller = trackInfoView.findViewById(R.id.scrollview);
    					if (scroller != null) {
    						scroller.post(new Runnable() {
    							@Override
    				            public void run() {
    				            	scroller.scrollTo(0, trackInfoScrollY);
    				            }
    				        });
    					}
    				}
    			} else {
        			if (heading != null) {
        				heading.setVisibility(View.GONE);
        			}
    				if (line != null) {
    					line.setVisibility(View.GONE);
    				}  
    				if (view != null) {
    					view.setVisibility(View.GONE);
    				}  
    			}
    		}
    	} else if (id == DIALOG_GETTING_TRACK_INFO) {
    		// Each preparation of the progress dialog starts a new lookup kept in infoTask: live
    		// streams use MetadataFetcher, asset tracks AssetTrackInfoLoader and other tracks
    		// StreamInfoTask. Results come back on the creating thread through the handler.
    		final AudioItem item = trackInfoItem; 
        	if (item != null) {
        		if (item.getSource().isLiveStream()) {
    	    		MetadataFetcher.DownloaderListener listener = 
    	    			new MetadataFetcher.DownloaderListener() {
    	    				@Override
    	    				public final void onDownloaderTaskComplete(Object result) {
    		    				// On success, the progress dialog is swapped for the info dialog.
    		    				// On failure (null result) it is closed with an error toast and the item is
    		    				// dropped. Both changes are posted through the handler, which
    		    				// belongs to the thread that created the activity.
    		    				infoTask = null;
    	    					if (result != null) {
	    	        				showingTrackInfo = true;
	    	        				trackInfoItem = item; 
	    	        				if (handler != null) {
	    	        					handler.post(new Runnable() {
	    	        						@Override
	    	        						public void run() {
	    	        			    			// The check is by identity, so only the instance
	    	        			    			// StreamMetadata.empty() returns leads to the
	    	        			    			// fallback info.
	    	        			    			if (result == StreamMetadata.empty()) {
	    	        			    				new FallbackInfoRunnable(Audio69676.this, item).run();
	    	        			    			} else {
	    	        			    				new StreamMetadataCallback(Audio69676.this, item).onMetadataReceived((StreamMetadata)result);
	    	        			    			}
	    	        			    		}
	    		        				});
	        						}
    	        				} else {
        	        				if (handler != null) {
        	        					handler.post(new Runnable() {
        	        						@Override
        	        						public void run() {
        	        			        		new FetchErrorRunnable(Audio69676.this).run();
        	        			    		}
        		        				});
        	        				}
        	        				trackInfoItem = null;
        	    				}
    	    				}
	    	    		};
	    	    		
	    	    		MetadataFetcher fetcher = new MetadataFetcher(listener);
	    	    		infoTask = fetcher;
	    	    		fetcher.execute(item.getUri());
        		} else {
    	    		MetadataFetcher.DownloaderListener listener = 
    	    			new MetadataFetcher.DownloaderListener() {
    	    				@Override
    	    				public final void onDownloaderTaskComplete(Object result) {
    		    				infoTask = null;
    	    					if (result != null) {
	    	        				showingTrackInfo = true;
	    	        				trackInfoItem = item;
	    	        				if (handler != null) {
	    	        					handler.post(new Runnable() {
	    	        						@Override
	    	        						public void run() {
	    	        			        		new TrackInfoCallback(Audio69676.this, item).onTrackInfoReceived((TrackInfo)result);
	    	        			    		}
	    		        				});
	        						}
    	        				} else {
        	        				if (handler != null) {
        	        					handler.post(new Runnable() {
        	        						@Override
        	        						public void run() {
        	        			        		new FetchErrorRunnable(Audio69676.this).run();
        	        			    		}
        		        				});
        	        				}
        	        				trackInfoItem = null;
        	    				}
    	    				}
	    	    		};
	    	    		
	        			// An asset path joins the playlist folder and the track's uri; for example
	        			// folder "a" and uri "b.mp3" give "a/b.mp3", and an empty folder uses the
	        			// uri alone.
	        			if (item.isAsset()) {
	        				AssetTrackInfoLoader loader = new AssetTrackInfoLoader(listener);
	    	    	    	infoTask = loader;
		        			try {
		        				String filename = item.getUri();
		        				String folder = playlist.getFolder();
		        				if (folder != null && !"".equals(folder)) {
		        					filename = folder + "/" + filename;
		        				}
								loader.execute(getAssets().openFd(filename));
							} catch (IOException e) {
								e.printStackTrace();
			    	    		infoTask = null;
			    	    		trackInfoItem = null;
			        			if (handler != null) {
			        	    		handler.post(new Runnable() {
			        	    			@Override
			        					public void run() {
			        	    				removeDialog(DIALOG_GETTING_TRACK_INFO);
			        	        		}
			        	    		});			        				
			        			}
							}
	        			} else {
		        			StreamInfoTask streamTask = new StreamInfoTask(listener); 
		    	    		infoTask = streamTask;
		    	    		streamTask.execute(item.getUri());
	        			}
        		}
        	} else {
    			// With no item to look up, the dialog is removed in a posted runnable rather than
    			// during its own preparation.
    			if (handler != null) {
    	    		handler.post(new Runnable() {
    	    			@Override
    					public void run() {
    	    				removeDialog(DIALOG_GETTING_TRACK_INFO);
    	    			}
    	    		});
    			}
        	}
    	}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
	}

	/**
     * Returns the flag indicating if phone service is available.
     *
     * @return true if phone service is available
     */
    private boolean isPhoneAvailable() {
    	// Availability defaults to true when no TelephonyManager is returned and is false only for
    	// PHONE_TYPE_NONE.
    	boolean isAvailable = true;
    	
    	TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    	if (tm != null) {
    		int phoneType = tm.getPhoneType();
    		if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
    			isAvailable = false;
    		}
    	}
    	
    	return isAvailable;
    }
    
    /**
     * Set the selected track as ringtone/notification/alarm sound.
     * 
     * @param itemIndex the index of the selected item
     * @param ringtoneType one of the three RingTone constants
     * 
     * @see RingtoneManager
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
    	// Get external storage state
    	String state = Environment.getExternalStorageState();
    	// Mounted external storage is required first. Live streams are refused, and the ringtone
    	// type also needs a phone, while notification and alarm sounds do not; the work itself is
    	// done by SetRingtoneService from the item, folder and type.
    	if (Environment.MEDIA_MOUNTED.equals(state)) {
    		if (playlist != null) {
    			AudioItem item = null;
    			if (playlist.isValidIndex(itemIndex)) {
    				item = playlist.getItem(itemIndex);
    			}
    			if (item != null) {
    				if (item.getSource().isLiveStream()) {
    					String typeName = getRingtoneTypeName(ringtoneType);
    					Toast toast = Toast.makeText(this, 
    						getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG);
    					toast.show();
    				} else if (isPhoneAvailable() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
    					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
    					
    					ringtoneIntent.putExtra("com.velteno.mantraallgod.SetRingtoneService.AUDIO_ITEM", item);
    					ringtoneIntent.putExtra("com.velteno.mantraallgod.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
    					ringtoneIntent.putExtra("com.velteno.mantraallgod.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    					startService(ringtoneIntent);
        			} else {
    					Toast.makeText(this, 
    							R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    				}
    			} else {
    				Toast toast = Toast.makeText(this, 
    					R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
    				toast.show();
    			}
    		} else {
    			Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
    			toast.show();
    		}
    	} else {
    		String typeName = getRingtoneTypeName(ringtoneType);
			Toast toast = Toast.makeText(this, 
				getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG);
			toast.show();
    	}
    }
    
    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
    	String typeName;
    	switch (ringtoneType) {
    		case RingtoneManager.TYPE_RINGTONE:
    			typeName = getString(R.string.ringtone);
    			break;
    		case RingtoneManager.TYPE_NOTIFICATION:
    			typeName = getString(R.string.notification_sound);
    			break;
    		case RingtoneManager.TYPE_ALARM:
    			typeName = getString(R.string.alarm_sound); 
    			break;
    		default:
    			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    	}
    	return typeName;
    }

    /**
     * Build a message invoking SEND action that will allow the user to share the album that is 
     * playing in the activity or the selected track.
     * 
     * @return an Intent that starts up a view activity that shows the "Send" targets
     */
    private Intent buildShareIntent() {
    	// The text prefers the service's current track (its now-playing text wrapped by
    	// listening_to, plus a space and the uri when the item has a link), then the playlist's
    	// current item, and finally the app name. An empty result after either branch falls back
    	// to the app name.
    	String msgText = "";

    	if (audioService != null && audioService.hasCurrentTrack()) {
    		// If the audio service has a current track, we will send it 
    		String trackTitle = audioService.getNowPlayingText();
    		if (trackTitle != null && trackTitle.length() > 0
    				&& !trackTitle.equals(getString(R.string.no_track))) {
    			msgText = getString(R.string.listening_to, trackTitle);
    		}

    		AudioItem item = audioService.getCurrentItem();
    		if (item != null && item.hasLink()) {
    			if (msgText.length() > 0) {
    				msgText += " ";
    			}
    			String trackUrl = item.getUri();
    			msgText += trackUrl;
    		}
    	} else if (playlist != null && playlist.getCurrentIndex() != -1) {
    		// Otherwise the current track of the playlist is our share target 
    		String trackInfo = buildShareText(playlist.getCurrentItem());
			if (trackInfo.length() == 0) {
				String appName = ActionBarHelper.getAppName(this, themeIndex);
				msgText = getString(R.string.listening_to, appName);
			} else {
				msgText = trackInfo;
			}
    	}

    	if (msgText.length() == 0) {
    		// cannot determine currently playing item information
			String appName = ActionBarHelper.getAppName(this, themeIndex);
			msgText = getString(R.string.listening_to, appName);
		}
    	
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, msgText);
		
		return intent;
    }

    /**
     * Returns a string containing the argument item's details
     * 
     * @param item the audio item
     * 
     * @return a string containing the argument item's details
     */
    private String buildShareText(AudioItem item) {
    	// Builds the title followed by the non-empty details in parentheses, then a space and the
    	// uri when the item has a link; for example title "T", album "B", artist "A" and no year
    	// give "T (B, A)". Without a title the uri alone is used, and the result is always wrapped
    	// by listening_to.
    	String msgText = "";
    	
		if (item != null) {
			msgText = item.getTitle();
			if (msgText != null && msgText.length() > 0) {
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				if (hasAlbum || hasArtist || hasYear) {
					msgText += " (";
					if (hasAlbum) {
						msgText += album;
						if (hasArtist) {
							msgText += ", " + artist;
						}
						if (hasYear) {
							msgText += ", " + year;
						}
					} else if (hasArtist) {
						msgText += artist;
						if (hasYear) {
							msgText += ", " + year;
						}
					} else if (hasYear) {
						msgText += year;
					}
					msgText += ")";
				}
				
				if (item.hasLink()) {
					if (msgText.length() > 0) {
						msgText += " ";
					}
					String trackUrl = item.getUri();
					msgText += trackUrl;
				}				
			} else {
				String trackUrl = item.getUri();
				if (trackUrl != null && trackUrl.length() > 0) {
					// there is no title - use the url as track info
					msgText = item.getUri();
				} else {
					msgText = "";
				}
			}
		}
		
		String trackInfo = getString(R.string.listening_to, msgText);
		
		return trackInfo;
    }

/**
 * Play sends the playlist's current index, or 0 without a playlist. Previous and next go to the
 * service when it plays this playlist; otherwise only the activity's playlist cursor moves and the
 * rows are redrawn.
 */
@Override
public void onClick(View view) {
	// Determine what button was clicked
	if (view != null) {	
		int viewId = view.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.syncPlaylist();
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.velteno.mantraallgod.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.velteno.mantraallgod.extra.PLAYER_TYPE", 0);
				startService(intent);
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (viewId == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.next(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.indicator_shuffle_box) {
			// The shuffle box toggles between the two modes and shows a toast naming the new one.
			ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat_box) {
			RepeatMode repeatMode = getRepeatMode();
			// The repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					// do nothing
					break;
			}
		}
	}
}

    /**
     * Updates the view while refresh is in progress. 
     */
    private void showRefreshProgress() {
    	// Without a refresh item the request is remembered in progressPending and shown when
    	// onCreateOptionsMenu finds the item.
    	if (refreshItem != null) {
    		refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
        	progressPending = false;
    	} else {
    		progressPending = true;
    	}
    }
    
    /**
     * Updates the view once the refresh operation has completed. 
     */
    private void hideRefreshProgress() {
    	// The spinner is removed if present, and the pending request is cleared in every case.
    	if (refreshItem != null) {
    		refreshItem.setActionView(null);
    	}
    	progressPending = false;
    }
    
    /**
     * The seek bar is found again on each call and enabled only while the service plays this
     * playlist. Its maximum is the track duration, the title is rewritten only when titleView is
     * null, and a playing track starts the one-second progress loop.
     */
    private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && this.isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
			    		seekBar.setProgress(position);			
						setCurrentTime(TimeFormatter.format(position));
					} else {
			    		seekBar.setProgress(0);			
						setCurrentTime("0:00");
			    	}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
										
				// A new listener is set on each call; only user drags seek, and only while this
				// playlist is playing, though the time label follows the drag whenever the service
				// exists.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
		    		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
		    			if (fromTouch) {
			    			if (audioService != null) {
			    				if (isPlayingCurrentPlaylist()) {
			    					audioService.seekTo(progress);
			    				}
			    				setCurrentTime(TimeFormatter.format(progress));
			    			}
		    			}
		    		}

					@Override
		    		public void onStartTrackingTouch(SeekBar seekBar) {
				    	// Do nothing
				    }

					@Override
				    public void onStopTrackingTouch(SeekBar seekBar) {
				    	// Do nothing
				    }
		    	});
				
				// Play and pause buttons are switched from the service's current playing state.
				updateControls(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
    }

	/** The track title view. */
	private TextView titleView;

	/** The cache refresh AsyncTask. */
	private CacheRefreshTask cacheRefreshTask;

	/** The BroadcastReceiver that receives events from the playlist manager service. */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/** The SetRingTone receiver. */
	private SetRingtoneReceiver ringtoneReceiver;
	
	/** The showing track info flag. */
	boolean showingTrackInfo;
	
	/** The current track item. */
	AudioItem trackInfoItem;
	
	/** The TrackInfoTask object that gets the track information. */
	InfoTask infoTask;

	/** The track info view, if any. */
	private View trackInfoView;

    /** The track info track title string. */
	String trackTitle;

    /** The track info album string. */
	String trackAlbum;

    /** The track info artist string. */
	String trackArtist;

    /** The track info year string. */
	String trackYear;

    /** The track info shoutcast string. */
	String trackShoutcast;

    /** The track info description string. */
	String trackDescription;

	/** The track info scrollview vertical offset. */
	int trackInfoScrollY;

	/** The track info track type (the item's type). */
	String trackType;

	/** Ends the lookup step: its task and the item it read are done with. */
	static void endTrackInfoLookup(Audio69676 activity) {
		// Clearing both means the cancel listener finds no task and onSaveInstanceState no longer
		// stores the item, so a recreation does not restart the lookup.
		activity.infoTask = null;
		activity.trackInfoItem = null;
	}

	/** Readies the new info: it opens at its top, with no description left from another track. */
	static void prepareTrackInfo(Audio69676 activity) {
		// With the description and scroll offset reset, onPrepareDialog hides the description
		// unless the new info sets it and opens the dialog at its top.
		activity.trackDescription = null;
		activity.trackInfoScrollY = 0;
	}

	/** Drops the info dialog, so that its next showing builds the view afresh. */
	static void refreshTrackInfoView(Audio69676 activity) {
		// Removing the dialog makes the next showDialog call onCreateDialog again, which inflates
		// a new trackInfoView.
		activity.removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * If the audio service has a playlist related to the given one, copy the
	 * current track and the player state over, then hand the playlist to the service.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// When the service's playlist has the same content, only the player state is copied.
		// Otherwise a service playlist that is not the same playlist ends the method without any
		// hand-over; for the same playlist, the current index is taken from the service when it
		// still points at the playing item, or else searched in the new list by item and then by
		// uri.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareComparison();
				if (!servicePlaylist.hasSameContent(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// For example, when the service's index 4 holds the playing item, 4 is used
					// directly; when it does not, the playing item is searched in the new list,
					// and -1 results when nothing plays or nothing is found.
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							// Find the index of the currently playing item
							index = newPlaylist.indexOf(audioItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(audioItem.getUri());
							}
						} else {
							index = -1;
						}
					}
					// An index that is -1 or out of range leaves the new playlist's current index
					// as it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.syncPlaylist();
		}
	}

	/**
	 * Returns true if the cached file of the given link exists.
	 */
	private boolean isCachedFileAvailable(String link) {
		// The path comes from the cache service and the check is a plain File.exists; a missing
		// service or empty link gives false.
		return audioCacheService != null && link != null && link.length() > 0
				&& new File(audioCacheService.getPath(link)).exists();
	}

	/** The receiver of messages from the playlist manager service. */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's playlist with the saved
         * modes; LOADED also saves it, refreshes the seek bar and restarts blinking for a paused
         * track, while EXPANDED ends the refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.velteno.mantraallgod.Audio69676.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	// This is computed before the playlist field is replaced: it is false without a
            	// service or when the service holds a different playlist, and true when the
            	// service holds none.
            	boolean audioServicePlaylistEqual = true;
        		if (audioService == null
        				|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
        			audioServicePlaylistEqual = false;
        		}

        		RepeatMode repeatMode = getRepeatMode();
        		ShuffleMode shuffleMode = getShuffleMode();
            	
            	// The manager passes its result through the static current playlist rather than
            	// the broadcast, so it is read after the broadcast arrives.
            	Playlist pl = Audio69676_PlaylistManager.getCurrentPlaylist(); 
            	if (pl != null) {
            		playlist = pl;
            		playlist.setRepeatMode(repeatMode);
        			playlist.setShuffleMode(shuffleMode);
        			
            		// Copy across any relevant player data from the audio service's playlist
            		syncWithServicePlaylist(playlist);
            		
            		refreshList(getListView());
            		
    		    	updateShuffleIndicator(getShuffleMode());
    		    	updateRepeatIndicator(getRepeatMode());

            		// The freshly loaded list is written back through the manager, which stores
            		// the JSON file again.
            		savePlaylist();
            		
            		// update the AudioService's playlist 
            		if (audioServicePlaylistEqual && audioService != null) {
                		audioService.setPlaylist(playlist);
            			audioService.syncPlaylist();
            		}
		    		
		    		updateSeekBar();
		    		
		    		if (audioService != null && isPlayingCurrentPlaylist() 
    					&& audioService.getState() == PlaybackState.Paused) {
				    	if (blinker != null) {
				    		blinker.start();
				    	}
				    }
            	}
            } else if ("com.velteno.mantraallgod.Audio69676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	// A playlist that could not be loaded is rebuilt by expansion from the resource
            	// arrays.
            	expandPlaylist();
            } else if ("com.velteno.mantraallgod.Audio69676.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            	boolean audioServicePlaylistEqual = true;
        		if (audioService == null
        				|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
        			audioServicePlaylistEqual = false;
        		}
            	
            	RepeatMode repeatMode = getRepeatMode();
        		ShuffleMode shuffleMode = getShuffleMode();
            	
            	Playlist pl = Audio69676_PlaylistManager.getCurrentPlaylist(); 
            	if (pl != null) {
            		playlist = pl;
            		playlist.setRepeatMode(repeatMode);
        			playlist.setShuffleMode(shuffleMode);
        			
            		// Copy across any relevant player data from the audio service's playlist
            		syncWithServicePlaylist(playlist);
            		
            		refreshList(getListView());
            		
    		    	updateShuffleIndicator(getShuffleMode());
    		    	updateRepeatIndicator(getRepeatMode());
            		
            		// update the AudioService's playlist 
            		if (audioServicePlaylistEqual && audioService != null) {
                		audioService.setPlaylist(playlist);
            			audioService.syncPlaylist();
            		}
            	}
            	
            	hideRefreshProgress();
            } else if ("com.velteno.mantraallgod.Audio69676.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("com.velteno.mantraallgod.Audio69676.PlaylistManager.broadcast.ERROR".equals(action)) {
        		// This local statusText shadows the field. The status must name a PlaylistStatus
        		// constant or valueOf throws, and only ERROR_EXPANDING stops the spinner.
        		String statusText = intent.getStringExtra("com.velteno.mantraallgod.PlaylistManager.extra.STATUS");
        		if (statusText != null) {
        			PlaylistStatus status = PlaylistStatus.valueOf(statusText);
        			switch (status) {
	    				case ERROR_EXPANDING:
	    					hideRefreshProgress();
	    					break;

	    				default:
	    					// do nothing
	    					break;
	    			}
        		}
            }
        }
	}


	/** The receiver of messages from the ringtone service. */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        
	        if ("com.velteno.mantraallgod.SetRingtoneService.RINGTONE_SET".equals(action)) {
	        } else if ("com.velteno.mantraallgod.SetRingtoneService.ERROR".equals(action)) {
	        }
		}
		
	}
	
    /**
     * An AsyncTask that updates the cache entries of the playlist tracks in a separate thread.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Void, Boolean> {
    	/**
    	 * Runs off the main thread and brings each track's cache entry in line with the files and
    	 * the player. Stale cached flags are cleared, queued downloads may be started, PLAYING or
    	 * STREAMING marks on tracks other than the service's current one become STOPPED, and the
    	 * current track is marked STREAMING, PLAYING or PAUSED. isCancelled is checked before each
    	 * track, so cancelling in onStop ends the loop early.
    	 */
    	@Override
    	protected final Boolean doInBackground(Object... unused) {
    		boolean changed = false;
    		if (playlist != null && audioCacheService != null) {
    			boolean keepExistingFiles = CachePreferences.keepExistingFiles();
    			boolean downloadQueued = CachePreferences.autoDownloadQueued();
    			if (audioService != null) {
        			boolean playingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
	    			// When another playlist plays, serviceItem is an empty item, and isServiceItem
	    			// is also combined with playingCurrentList before any status is set.
	    			AudioItem serviceItem = playingCurrentList ? audioService.getCurrentItem() : AudioItem.createEmpty();
		    		int count = playlist.size();
		        	for (int i = 0; i < count && !isCancelled(); ++i) {
		        		AudioItem audioItem = playlist.getItem(i);
		        		if (audioItem != null) {
		        			String link = audioItem.getUri();
		        			boolean isServiceItem = audioItem.matches(serviceItem);
		        			
		            		if (audioCacheService.contains(link)) {
		            			CacheItem item = audioCacheService.getItem(link);	            			
		    					// A cached entry keeps its flag only when keepExistingFiles is on
		    					// and the file exists; with the option off, the flag is cleared
		    					// even when the file is present.
		    					if (item.isCached() && !(keepExistingFiles && isCachedFileAvailable(link))) {
		    						audioCacheService.setCached(link, false);
		    						changed = true;
		    					} 
		    					CacheItem.Status state = item.getState();
		    					
		    					if (downloadQueued && state == CacheItem.Status.QUEUED) {
		    						if (audioItem.isCacheable() && !audioItem.getSource().isLiveStream()) {
		    							audioCacheService.download(audioItem.getUri(), false, false);
		    						}
		    					} else if (state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) {
		    						if (!playingCurrentList || !isServiceItem) {
		    							audioCacheService.setStatus(link, CacheItem.Status.STOPPED);
						        		changed = true;
		        					}
		        				}
		        			}
		        			
		        			if (playingCurrentList && isServiceItem) {
		        				if (audioService.isPlaying()) {
		        					if (audioService.isStreaming()) {
		        						audioCacheService.setStatus(link, CacheItem.Status.STREAMING);
						        		changed = true;
		        		    		} else {
		        		    			audioCacheService.setStatus(link, CacheItem.Status.PLAYING);
						        		changed = true;
		        		    		}
		        				} else {
		        		    		if (audioService.isPaused()) {
		        		    			audioCacheService.setStatus(link, CacheItem.Status.PAUSED);
						        		changed = true;
		        					}
		        				}
		        			}
		        		}
		        	}
    			} else {
		    		// Without a service, only the cached flags are corrected; no playback status
		    		// is touched.
		    		int count = playlist.size();
	        		for (int i = 0; i < count && !isCancelled(); ++i) {
	        			AudioItem audioItem = playlist.getItem(i);
	        			if (audioItem != null) {
	        				String link = audioItem.getUri();
			        		if (audioCacheService.contains(link)) {
			        			CacheItem item = audioCacheService.getItem(link);
			        			if (item.isCached()) {
			        				if (!(keepExistingFiles && isCachedFileAvailable(link))) {
			        					audioCacheService.setCached(link, false);
			        					changed = true; 
			        				}
			        			}
			        		}
	        			}
	    			}
    			}
    		}
    	    return changed;
    	}
    	
    	@Override
    	protected void onCancelled() {
    	}
    	
    	/**
    	 * The list is redrawn only when the task ran to completion and changed at least one entry.
    	 */
    	@Override
    	protected final void onPostExecute(Boolean cacheChanged) {
    		// Refresh the list once the cache entries have changed
    		if (!isCancelled()) {
    			if (cacheChanged) {
    				BaseAdapter adapter = (BaseAdapter)getListAdapter();
    				if (adapter != null) {
    					adapter.notifyDataSetChanged();
    				}
    			}
    		}
    	}
    }
    

	/**
	 * Pause is shown only while the service is playing this playlist, and play is shown in every
	 * other case, so exactly one of the two is visible when both exist.
	 */
	private void updateControls(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
    
    /**
     * The manager loads the JSON file with the given max age and replies with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("com.velteno.mantraallgod.Audio69676.PlaylistManager.action.LOAD", null, 
				this, Audio69676_PlaylistManager.class);
		intent.putExtra("com.velteno.mantraallgod.PlaylistManager.extra.FILENAME", "Audio69676_playlist.json");
		intent.putExtra("com.velteno.mantraallgod.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
    }
    
    /**
     * The intent carries only the file name, so the playlist to save is set as the manager's
     * current playlist before the service starts.
     */
    private void savePlaylist() {
		Intent intent = new Intent("com.velteno.mantraallgod.Audio69676.PlaylistManager.action.SAVE", null, 
				this, Audio69676_PlaylistManager.class);
		intent.putExtra("com.velteno.mantraallgod.PlaylistManager.extra.FILENAME", "Audio69676_playlist.json");
		Audio69676_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
    }

    /**
     * Any mode other than SHUFFLE shows the shuffle-off icon.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
	    ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
	    if (indicatorShuffle != null) {
	    	switch (shuffleMode) {
				case SEQUENTIAL:
		    		indicatorShuffle.setImageDrawable(
		    				getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
		    		indicatorShuffle.setImageDrawable(
		    				getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				default:
		    		indicatorShuffle.setImageDrawable(
		    				getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
			}
	    }
    }
    
    /**
     * An unknown repeat mode shows the repeat-off icon.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
	    ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
	    if (indicatorRepeat != null) {
	    	switch (repeatMode) {
    			case OFF:
		    		indicatorRepeat.setImageDrawable(
		    				getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK:
		    		indicatorRepeat.setImageDrawable(
		    				getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
		    		indicatorRepeat.setImageDrawable(
		    				getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
				default:
		    		indicatorRepeat.setImageDrawable(
		    				getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
			}
	    }
    }
    
    
	/**
	 * One toast is reused, so a new message replaces the text of the previous one instead of
	 * queueing behind it.
	 */
	private void showStatusToast(String text) {
		if (text != null && text.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(text);
				statusToast.show();
			}
		}
	}
    
	private void setTotalTime(String time)
	{
		// The view is looked up once and cached; a layout without it leaves the time unshown.
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time)
	{
		// Cached like the total time view; the blinker toggles this same view while paused.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
	private void setTrackTitle(String text)
	{
		// statusText is stored even when no title view exists, so it is still saved in
		// onSaveInstanceState and compared by the receiver.
		statusText = text;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

}
