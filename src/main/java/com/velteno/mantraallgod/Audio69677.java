/*
 * Shows one fixed set of audio tracks as a list with transport controls, and drives playback
 * through a bound AudioService. The playlist is either built straight from the Audio69677 resource
 * arrays in onCreate or, when Playlist.isExpandable says so, loaded, expanded and saved by the
 * Audio69677_PlaylistManager service, whose answers come back as broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the player and registers three receivers, and onStop
 * unbinds and unregisters them. When the service connects, the activity either hands it its own
 * playlist or adopts the service's matching one. Shuffle and repeat modes are kept in a shared
 * preferences file and applied to both playlists, while list scroll and player state go to the
 * activity's own preferences. A long press on a track offers ringtone, share and track-info
 * actions, and the track-info lookup runs in onPrepareDialog.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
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

import java.io.File;
import java.io.IOException;

public class Audio69677
    extends SherlockListActivity
    implements View.OnClickListener {

    /**
     * True when the track arrays describe a playlist that the playlist manager service must load
     * or expand. It is set in onCreate or restored from the saved bundle, and it decides whether
     * onRestart reloads the list and onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * When true, populateList or onServiceConnected starts track 0 and then clears the flag. The
     * populateList path only does so if the player is stopped, or is paused on another playlist.
     */
    private boolean needsRestore;
    /**
     * Set in onRetainNonConfigurationInstance, which runs during a configuration change, and
     * cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * List scroll state taken from onSaveInstanceState or onRestoreInstanceState. onResume applies
     * it once and then drops it, so later resumes keep the user's current scroll.
     */
    private Parcelable listState;
    /**
     * The refresh action item. It is null until onCreateOptionsMenu runs, and also when the
     * refresh item was removed, so showRefreshSpinner must cope with it being absent.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed. onCreateOptionsMenu honours it, and
     * it survives restarts through the saved bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and saved in the bundle.
     */
    private boolean needRefreshAction;

    /**
     * Offset between list positions and playlist indices. A list position plus this value gives
     * the playlist index, and "goto current track" subtracts it to get back to a list position.
     */
    private int listOffset;
    /**
     * The playlist the list adapter shows. Receivers and onServiceConnected may replace it with
     * the manager's or the service's instance.
     */
    private Playlist playlist;
    private AudioCacheTask audioCacheTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast reused by showToast, so a quick series of mode changes replaces the text instead
     * of stacking toasts.
     */
    private Toast statusToast = null;
    /**
     * Last text passed to setTrackTitle. It is saved in the bundle and compared with the no_track
     * string so that a stop does not blank the "no track" message.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy. Every use checks it for null, because
     * broadcasts and clicks can arrive before the bind completes.
     */
    private AudioService playerService;
    private AudioServiceReceiver serviceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * -1 means the theme has not been resolved yet; onCreate then asks ActionBarHelper for it.
     */
    int themeIndex = -1;
    private PlaybackSource playbackSource = PlaybackSource.STREAM;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop. playTrackAt
     * checks it to decide between binding and refreshing the seek bar.
     */
    private boolean playerBound = false;
    /**
     * True from the bindService call until onStop. It stops onStart from binding a second time
     * while a connection is still pending.
     */
    private boolean bindRequested = false;
    /**
     * These flags gate which context-menu entries are offered and which selections are acted on.
     * The share provider flag also decides whether the action bar share item is kept.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareProvider = true;
    /**
     * Visibility phase of the blinking current-time text. The blinker runnable flips it on each
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so the runnables posted from task callbacks run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    private static boolean firstRun = true;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheRefreshTask cacheRefreshTask;
    /**
     * Shared by every instance; used to resolve the grid button drawable by name for the action
     * bar.
     */
    private static ActionBarHelper.ResourceMapper resourceMapper = new ActionBarHelper.ResourceMapper();


    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The controls layout is inflated into the stub at runtime. A layout without the stub
            // simply skips this block.
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id given in their own layout.
            stub.setInflatedId(View.NO_ID);
            View stubInflated = stub.inflate();
            if (stubInflated == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView titleView = stubInflated.findViewById(R.id.track_title);
                if (titleView != null) {
                    try {
                        // Color.parseColor throws IllegalArgumentException for a string it cannot
                        // parse. The catch keeps the layout's own text colour in that case.
                        titleView.setTextColor(Color.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
        }

        // The play and pause buttons are looked up lazily here and again in
        // updatePlayPauseButtons, so either path can fill the fields first.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // The shuffle and repeat indicator boxes route to onClick, which toggles or cycles the
        // mode.
        View shuffleIndicator = findViewById(R.id.indicator_shuffle_box);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        View repeatIndicator = findViewById(R.id.indicator_repeat_box);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        if (themeIndex == -1) {
            themeIndex = ActionBarHelper.getThemeIndex(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.initActionBar(actionBar,
                                          false,
                                          resourceMapper.getResourceId(this, "button_grid"));
            ActionBarHelper.applyTheme(this, actionBar, themeIndex);
        }

        ListView listView = getListView();
        // Long presses on list rows now reach onCreateContextMenu.
        registerForContextMenu(listView);

        // set the background image
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageHelper.setBackgroundImage
                (backgroundImage,
                 getResources(),
                 R.drawable.audio69677_background_image);
        }
        // set the frosting
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            // The colour int is ARGB, so its top byte 0x7F makes the grey layer about half opaque
            // over the background image.
            frosting.setBackgroundColor(0x7F333333);
        }

        // if this activity is restarting
        boolean restoringTrackInfo;
        // The keys read here match those written in onSaveInstanceState. Missing strings come back
        // as null, and the scroll offset defaults to 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a track-info lookup was in progress or the info dialog was showing when
            // the activity went away.
            restoringTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text so the controls show the last status before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady", false);
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction", false);
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable", false);
        } else {
            restoringTrackInfo = false;
        }

        needsRestore = false;

        // Starts a load only when the manager service is not already busy with one. Otherwise the
        // running load answers through PlaylistManagerReceiver.
        if (!Audio69677_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio69677_track_types,
                                                       R.array.Audio69677_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age of the saved playlist file that the manager will accept. It is 0
                // when track info is being restored, and otherwise 24*60*60*1000 = 86,400,000 ms,
                // one day.
                long cacheAgeMillis = 0;
                if (showingTrackInfo || restoringTrackInfo) {
                    cacheAgeMillis = 0;
                } else {
                    cacheAgeMillis = 24 * 60 * 60 * 1000;
                }
                loadPlaylist(cacheAgeMillis);
            } else {
                // A playlist that is not expandable is built here, synchronously, from the four
                // resource arrays and the saved modes, and shown at once.
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
                playlist = expander.setName("Audio69677/playlist_491596_325493_69677")
                    .setTracks(this,
                                       R.array.Audio69677_track_files,
                                       R.array.Audio69677_track_titles,
                                       R.array.Audio69677_track_descriptions,
                                       R.array.Audio69677_track_types)
                    .setStartMode(Playlist.StartMode.AUTOMATIC)
                    .setShuffleMode(getShuffleMode())
                    .setRepeatMode(getRepeatMode())
                    .setOwner(getClass().getName())
                    .build();
                populateList(listView);
            }
        } else {
            // A fresh start while the manager is busy still needs to know whether the refresh
            // action applies. After a restore, both flags already came from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                                           R.array.Audio69677_track_types,
                                                           R.array.Audio69677_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the spinner, or defers it until the menu exists, while an expansion is
            // running.
            if (Audio69677_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityLifecycleTracker.onCreate(this);
        CrashReporter.init(this);

        Display display =
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The current screen rotation is stored in displayRotation.
            displayRotation = display.getRotation();
        }
    }

    @Override protected void onStart() {
        super.onStart();

        ActivityLifecycleTracker.onStart(this);
        ActionBarHelper.updateTheme(getSupportActionBar(), this.themeIndex);
        playbackSource = PodcastPreferences.getPlaybackSource(this);

        // The START action together with PLAYER_TYPE 0 reaches the service through this bind
        // intent. BIND_AUTO_CREATE creates the service if needed, and the binder arrives in
        // playerConnection.onServiceConnected.
        if (!playerBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent startIntent = new Intent("com.velteno.mantraallgod.audio.action.START",
                                                null,
                                                this,
                                                AudioService.class);
                startIntent.putExtra("com.velteno.mantraallgod.extra.PLAYER_TYPE", 0);
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Each receiver is registered only while its field is null. onStop unregisters it and
        // nulls the field, so every start/stop pair registers exactly once.
        if (serviceReceiver == null) {
            // register the audio service receiver
            IntentFilter filter =
                new IntentFilter("com.velteno.mantraallgod.broadcast.STATE_CHANGED");
            filter.addAction("com.velteno.mantraallgod.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velteno.mantraallgod.broadcast.POSITION_CHANGED");
            filter.addAction("com.velteno.mantraallgod.broadcast.TRACK_CHANGED");
            filter.addAction("com.velteno.mantraallgod.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // The STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and
            // ERROR broadcasts from the player are handled by AudioServiceReceiver.
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                registerReceiver(serviceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.velteno.mantraallgod.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velteno.mantraallgod.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Results of SetRingtoneService, started by setAsRingtone, arrive here.
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.velteno.mantraallgod.Audio69677.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velteno.mantraallgod.Audio69677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velteno.mantraallgod.Audio69677.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velteno.mantraallgod.Audio69677.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velteno.mantraallgod.Audio69677.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Replies to the LOAD, EXPAND and SAVE requests sent to the playlist manager service.
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // On a first start playerService is still null, so this disables the seek bar.
        // onServiceConnected calls it again once the binder arrives.
        refreshSeekBar();
    }

    @Override protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return, based on the status the manager last
        // recorded.
        if (playlistExpandable) {
            ActivityLifecycleTracker.onRestart();
            PlaylistStatus playlistStatus = Audio69677_PlaylistManager.readStatus(this);
            // An EXPANDED status leads to a new expansion request. A SAVED status reloads the file
            // if it is at most one day (86,400,000 ms) old. Any other status leaves the list as it
            // is.
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override protected void onResume() {
        super.onResume();

        if (listState != null) {
            // Applied here because onRestoreInstanceState runs after onStart but before onResume,
            // when the adapter is already set.
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityLifecycleTracker.onResume(this);
    }

    @Override public void onBackPressed() {
        ActivityLifecycleTracker.onBackPressed(this);
        super.onBackPressed();
    }

    @Override protected void onPause() {
        ActivityLifecycleTracker.onPause(this);
        super.onPause();

        // Writes the scroll position and player state, so populateList can restore the scroll
        // after a restart.
        savePlaybackState();

        retainingConfig = false;
    }

    @Override protected void onUserLeaveHint() {
    }

    @Override protected void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, because that work already ends in a
        // save of the list it holds.
        if (playlistExpandable && !Audio69677_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheRefreshTask != null) {
            // Cancels the background cache check, which reads activity fields that onStop is about
            // to change.
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again. A bind still waiting for
        // onServiceConnected, or one whose service disconnected, is released as well.
        if (playerBound || bindRequested) {
            unbindService(playerConnection);
            playerBound = false;
            bindRequested = false;
        }

        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling the cached views makes setTrackTitle and refreshSeekBar look them up again. A
        // null trackTitleView also makes refreshSeekBar reload the title from the service.
        trackTitleView = null;
        seekBar = null;

        // Stops the spinner; a running expansion shows it again through onCreate or the restart
        // path.
        hideRefreshSpinner();

        ActivityLifecycleTracker.onStop(this);
    }

    @Override protected void onDestroy() {
        ActivityLifecycleTracker.onDestroy(this);
        super.onDestroy();

        playerService = null;
        // The blinking time of a paused track ends with the screen.
        blinker.stop();
        // Cancels a track-info lookup so its callback does not show dialogs for a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        if (backgroundImage != null) {
            // Releases both drawables of the background image view.
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override public Object onRetainNonConfigurationInstance() {
        // Records that a configuration change is in progress; onPause clears it again.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save the list view state in case the activity is being killed,
        // restored, and then needs to scroll the list to the previous position
        listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listState);
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it is showing. Otherwise the last
        // value in the field is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The list state comes back from the bundle here, after onCreate has already built the
        // list and set its adapter.
        listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * Asks the manager service to expand the playlist in the background. The result arrives as
     * PLAYLIST_EXPANDED, or as ERROR with status ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent pmIntent =
            new Intent("com.velteno.mantraallgod.Audio69677.PlaylistManager.action.EXPAND",
                       null,
                       getApplicationContext(),
                       Audio69677_PlaylistManager.class);

        String playlistName = "Audio69677/playlist_491596_325493_69677";
        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        // The playlist built here has no tracks. It carries only the name, the saved modes and the
        // owner class, and the manager fills it from the resource ids sent below.
        Playlist tempPlaylist = expander.setName(playlistName)
            .setStartMode(Playlist.StartMode.AUTOMATIC)
            .setShuffleMode(getShuffleMode())
            .setRepeatMode(getRepeatMode())
            .setOwner(getClass().getName())
            .build();

        if (tempPlaylist != null) {
            // The manager reads the playlist from this static slot, so it must be set before
            // startService.
            Audio69677_PlaylistManager.setCurrentPlaylist(tempPlaylist);
            pmIntent.putExtra("com.velteno.mantraallgod.PlaylistManager.extra.FILES_RES_ID",
                              R.array.Audio69677_track_files);
            pmIntent.putExtra("com.velteno.mantraallgod.PlaylistManager.extra.TITLES_RES_ID",
                              R.array.Audio69677_track_titles);
            pmIntent.putExtra("com.velteno.mantraallgod.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                              R.array.Audio69677_track_descriptions);
            pmIntent.putExtra("com.velteno.mantraallgod.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                              R.array.Audio69677_track_types);
            pmIntent.putExtra("com.velteno.mantraallgod.PlaylistManager.extra.FILENAME",
                              "Audio69677_playlist.json");
            // Tells the manager to save the expanded list to the JSON file. That is why the
            // EXPANDED handler does not call savePlaylist.
            pmIntent.putExtra("com.velteno.mantraallgod.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(pmIntent);

            showRefreshSpinner();
        } else {
            // When no playlist could be built, the user is told and the list keeps showing the
            // existing playlist field.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            populateList(getListView());
        }
    }

    private void populateList(ListView listView) {
        if (listView != null) {
            // The adapter is created on the first call. Later calls swap in the new playlist and
            // keep the adapter.
            if (getListAdapter() == null) {
                PlaylistAdapter adapter =
                    new PlaylistAdapter(this,
                                        playlist,
                                        R.layout.audio_list_row_audio69677);
                setListAdapter(adapter);
            } else {
                PlaylistAdapter adapter =
                    (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // scroll the list to the saved position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Both values come from savePlaybackState and default to 0 and 0, the top of the
                // list. For example, index 12 with top -40 scrolls row 12 so that it sits 40 px
                // above the list's top edge.
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }

            if (needsRestore && playlist != null && playerService != null) {
                // A paused player is restarted only when it holds another playlist, so a track
                // paused from this list is left paused.
                boolean isLoadedPlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
                if (playerService.isStopped() ||
                    (playerService.isPaused() && !isLoadedPlaylist)) {
                    playTrackAt(0);
                }
                needsRestore = false;
            }
        }
    }

    /**
     * Makes trackIndex current in both the activity's and the service's playlist and sends the
     * service the play action. Precondition: the list adapter is set, because getItem is called on
     * it directly.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // get the selected item
        AudioItem selectedItem =
            (AudioItem) getListAdapter().getItem(trackIndex);

        // if the selected item is not null and playerService is not null
        if (selectedItem != null &&
            playerService != null) {
            // The service receives the activity's playlist object and syncs to it before the play
            // intent names the index. Auto-play is switched off, so only the explicit play request
            // starts sound.
            playerService.setPlaylist(playlist);
            playerService.syncPlaylist();
            playerService.setAutoPlay(false);

            Intent playIntent =
                new Intent(playerService.getPlayAction(),
                           null,
                           this,
                           playerService.getClass());
            playIntent.putExtra("com.velteno.mantraallgod.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Clearing the cached title view makes refreshSeekBar reload the now-playing text.
            trackTitleView = null;
            if (!playerBound) {
                bindRequested = true;
                // If no binding is active yet, the play intent is also used to bind, and
                // onServiceConnected will refresh the seek bar.
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshSeekBar();
            }
        }
    }

    @Override
    protected void onListItemClick(ListView listView,
                                   View view,
                                   int position,
                                   long id) {

        // For example, with listOffset 0 a tap on row 3 plays playlist index 3. A negative result
        // is ignored.
        int trackIndex = listOffset + position;
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
        }
        super.onListItemClick(listView, view, position, id);
    }

    /**
     * Applies the repeat mode to the service and to the activity's playlist, updates the indicator
     * and stores the mode's name under REPEAT_MODE. A null or empty message shows no toast, which
     * is how menu selections stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
        if (playerService != null) {
            playerService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.velteno.mantraallgod.AudioActivity",
                                        MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so getRepeatMode, which the indicator and menu rely
                // on, sees the new value at once.
                edit.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the service's playlist, which may
     * be a separate object. It reshuffles both for SHUFFLE, updates the indicator and stores the
     * mode's name under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String statusMessage) {
        Playlist serviceList = null;
        if (playlist != null) {
            playlist.setShuffleMode(mode);
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The activity's list is reshuffled each time SHUFFLE is chosen, including when it
                // was already on.
                playlist.shuffle();
            }
        }

        if (playerService != null) {
            serviceList = playerService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.setShuffleMode(mode);

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean playlistsSame = false;
                if (playlist != null) {
                    playlistsSame = serviceList.hasSameOrder(playlist);
                }

                // The service's list is shuffled separately only when hasSameOrder reports it
                // differs from the activity's list.
                if (!playlistsSame) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.velteno.mantraallgod.AudioActivity",
                                        MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * Returns the repeat mode stored in the shared preferences file, or OFF when nothing is
     * stored. Enum.valueOf throws IllegalArgumentException for a stored name that is not a
     * RepeatMode constant. The fallback chain below runs only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.velteno.mantraallgod.AudioActivity",
                                        MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                                                               Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getRepeatMode();
            } else if (playerService != null) {
                mode = playerService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * The shuffle counterpart of getRepeatMode. It reads PLAYLIST_MODE and defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.velteno.mantraallgod.AudioActivity",
                                        MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                                                                Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getShuffleMode();
            } else if (playerService != null) {
                mode = playerService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the scroll position as the first visible row plus that row's top offset in pixels. It
     * also saves the playlist's player state name and current index.
     */
    private void savePlaybackState() {
        int prefsIndex = getListView().getFirstVisiblePosition();

        View itemView = getListView().getChildAt(0);
        // getTop is negative when the first row is partly scrolled off. With no rows laid out, the
        // offset is 0.
        int top = (itemView == null) ? 0 : itemView.getTop();

        // getPreferences is private to this activity, so these keys are kept apart from the shared
        // file that holds the modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putInt("listIndex", prefsIndex);
                edit.putInt("listTop", top);

                if (playlist != null) {
                    edit.putString("playerState",
                                   playlist.getPlayerState().name());
                    edit.putInt("currentTrack",
                                playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        // The list menu is inflated first, then the share item is set up or removed, and only then
        // is the default menu added.
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareProvider) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider provider =
                    (ShareActionProvider) shareItem.getActionProvider();
                if (provider != null) {
                    // The share provider keeps its history in this file and is primed with the
                    // current share text. The NOW_PLAYING_TEXT_CHANGED handler invalidates the
                    // menu so this runs again with new text.
                    String historyFile =
                        "share_history.xml";
                    provider.setHistoryFileName(historyFile);
                    provider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);
        if (needRefreshAction) {
            // The item reference is kept for showRefreshSpinner. A spinner requested before the
            // menu existed is shown now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeItem = shuffleModeMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffleModeItem = shuffleModeMenu.findItem(R.id.shuffle_mode_on);
                }
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                int resId = R.id.repeat_mode_off;
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    // An unexpected repeat mode falls through to OFF, the same entry used when
                    // nothing is stored.
                    default:
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                repeatModeItem = repeatModeMenu.findItem(resId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items not marked handled here, including both shuffle choices, are passed next to
     * ActionBarHelper and then to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (playerService != null) {
                    Intent stopIntent =
                        new Intent(playerService.getStopAction(),
                                   null,
                                   this,
                                   playerService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // Saves the scroll position first, so populateList can restore it when the
                // expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;

            case R.id.share:
                Intent sendIntent = createShareIntent();
                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat choices take effect only with a playlist loaded; otherwise they fall
                // through to the helpers below.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // For example, with current index 7 and listOffset 0, the list selects row 7. With
                // no valid index, a toast says there is no current track.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    getListView().setSelection(playlist.getCurrentIndex() - listOffset);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            if (ActionBarHelper.handleOptionsItem(this, item)) {
                handled = true;
            } else {
                handled = super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }

    /**
     * True only when the service is bound and its playlist is the same playlist as the activity's.
     * Receivers, the seek bar and the prev/next buttons use this to ignore another playlist's
     * playback.
     */
    private boolean isPlayingPlaylist() {
        return ((playerService != null) &&
                (playlist != null) &&
                (playlist.isSamePlaylist(playerService.getPlaylist())));
    }

    /**
     * Ringtone type values passed to SetRingtoneService and getTypeLabel. Groups 1 and 2 of the
     * context menu reuse them, while the alarm entry uses group 3 and is mapped to TYPE_ALARM,
     * which is 4, on selection.
     */
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 4;

    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                    View view,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info =
            (AdapterView.AdapterContextMenuInfo) menuInfo;

        // each action gets its own menu group; the item id carries the list position
        int position = info.position + listOffset;
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                // Every entry stores the raw list position as its item id, without the offset.
                // onContextItemSelected adds the offset back.
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with a phone radio.
            if (showRingtoneMenu && isPhoneCapable()) {
                menu.add(TYPE_RINGTONE, info.position, 0,
                         R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(TYPE_NOTIFICATION, info.position, 0,
                         R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, info.position, 0,
                         R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, info.position, 0,
                         R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Recovers the playlist index as item id plus listOffset, then dispatches on the group id. Any
     * recognised group returns true even if its guard skipped the action. Unknown groups, and an
     * item id of -1, go to the superclass.
     */
    @Override public boolean onContextItemSelected(android.view.MenuItem item) {
        int position = item.getItemId();
        boolean handled = false;

        if (position != -1) {
            position += listOffset;
            switch (item.getGroupId()) {
                case TYPE_RINGTONE:
                    if (showRingtoneMenu) {
                        setAsRingtone(position, TYPE_RINGTONE);
                    }
                    break;

                case TYPE_NOTIFICATION:
                    if (showNotificationMenu) {
                        setAsRingtone(position, TYPE_NOTIFICATION);
                    }
                    break;

                case 3:
                    if (showAlarmMenu) {
                        setAsRingtone(position, TYPE_ALARM);
                    }
                    break;

                case 4:
                    if (showShareMenu) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String nowPlayingText =
                                    getNowPlayingText(selectedItem);
                                // When no share text was built, the app name is shared in its
                                // place.
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to,
                                                               ActionBarHelper.getAppName(this,
                                                                                        this.themeIndex));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT,
                                                nowPlayingText);
                            } else {
                                Toast.makeText(this,
                                               R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                           R.string.error_no_playlist,
                                           Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // The item is stored first because the progress dialog's
                            // onPrepareDialog reads pendingTrackInfoItem and starts the lookup
                            // there.
                            pendingTrackInfoItem = selectedItem;
                            showDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                    break;

                case 11:
                if (playlist != null) {
                    AudioItem mediaItem = playlist.getItem(position);
                    if (mediaItem != null) {
                        // Only cacheable items that are not live streams are downloaded. The bound
                        // cache service is called directly; otherwise a DOWNLOAD intent asks the
                        // service to start and fetch the file, with AUTOPLAY true.
                        if (mediaItem.isCacheable() &&
                            !mediaItem.getSource().isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(mediaItem.getUri(), false, true);
                            } else {
                                Intent cacheIntent =
                                    new Intent("com.velteno.mantraallgod.AudioCache.action.DOWNLOAD",
                                               null,
                                               getApplicationContext(),
                                               AudioCacheService.class);
                                cacheIntent.putExtra("com.velteno.mantraallgod.extra.FROM_URI",
                                                     mediaItem.getUri());
                                cacheIntent.putExtra("com.velteno.mantraallgod.extra.AUTOPLAY",
                                                     true);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;

                case 12:
                if (playlist != null) {
                    AudioItem mediaItem = playlist.getItem(position);
                    if (mediaItem != null) {
                        // Same as the previous case, but the download does not start playback
                        // afterwards.
                        if (mediaItem.isCacheable() &&
                            !mediaItem.getSource().isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(mediaItem.getUri(), false, false);
                            } else {
                                Intent cacheIntent =
                                    new Intent("com.velteno.mantraallgod.AudioCache.action.DOWNLOAD",
                                               null,
                                               getApplicationContext(),
                                               AudioCacheService.class);
                                cacheIntent.putExtra("com.velteno.mantraallgod.extra.FROM_URI",
                                                     mediaItem.getUri());
                                cacheIntent.putExtra("com.velteno.mantraallgod.extra.AUTOPLAY",
                                                     false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;

                case 13:
                // Cancelling needs the bound cache service; without it the selection does nothing.
                if (playlist != null &&
                    cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.getUri());
                    }
                }
                break;


                // stream the item at index
                case 14:
                    playTrackAt(position);
                    break;

                // play the item at index
                case 15:
                    playTrackAt(position);
                    break;

                // pause the current item
                case 16:
                if (playerService != null &&
                    playlist != null) {
                    boolean pauseItem = false;
                    // Pauses only when this row is the current track of the playlist the service
                    // is playing. Pressing another row leaves playback alone.
                    if (playlist.isSamePlaylist(playerService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                        pauseItem = true;
                    }
                    if (pauseItem) {
                        playerService.syncPlaylist();
                        playerService.setAutoPlay(false);
                        Intent pauseIntent =
                            new Intent(playerService.getPauseAction(),
                                       null,
                                       this,
                                       playerService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;


                // stop the current item
                case 17:
                if (playerService != null &&
                    playlist != null) {
                    boolean stopItem = false;
                    // Stops only when this row is the current track of the playlist the service is
                    // playing.
                    if (playlist.isSamePlaylist(playerService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                        stopItem = true;
                    }
                    if (stopItem) {
                        playerService.syncPlaylist();
                        playerService.setAutoPlay(false);
                        Intent stopIntent =
                            new Intent(playerService.getStopAction(),
                                       null,
                                       this,
                                       playerService.getClass());
                        startService(stopIntent);
                    }
                }
                break;


                // restart the current item
                case 18:
                if (playerService != null &&
                    playlist != null) {
                    boolean changed = false;
                    boolean restartItem = false;
                    // For the track that is playing, this seeks to 0 and clears the stored
                    // progress. For any other track, only the stored progress is cleared, and that
                    // needs the cache service. The list is redrawn only when something was reset.
                    if (playlist.isSamePlaylist(playerService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                        restartItem = true;
                    }
                    if (restartItem) {
                        playerService.syncPlaylist();
                        playerService.setAutoPlay(false);
                        playerService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getTrackUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        BaseAdapter adapter =
                            (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;


                case 19:
                // delete the cache file for the current item
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        // The bound cache service deletes the file directly; otherwise a DELETE
                        // intent asks the service to do it.
                        if (cacheService != null) {
                            cacheService.deleteCached(selectedItem.getUri());
                        } else {
                            Intent cacheIntent =
                                new Intent("com.velteno.mantraallgod.AudioCache.action.DELETE",
                                           null,
                                           getApplicationContext(),
                                           AudioCacheService.class);
                            cacheIntent.putExtra("com.velteno.mantraallgod.extra.FROM_URI",
                                                 selectedItem.getUri());
                            startService(cacheIntent);
                        }
                    }
                }
                break;

                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }


    /**
     * Dialog ids for showDialog. Id 0 is built by DialogFactory.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GET_TRACK_INFO_DIALOG = 3;
    /**
     * The inflated track-info view, held so onPrepareDialog and onSaveInstanceState can reach its
     * children.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info text. It is saved and restored across restarts and reset to 0
     * for a new result.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is set before GET_TRACK_INFO_DIALOG is shown and
     * cleared when the lookup ends or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    InfoTask trackInfoTask;
    /**
     * True while the info dialog should show fetched data. onPrepareDialog fills the view only
     * when it is set, and the OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * Set by the track-info callbacks Audio69677MetadataListener, Audio69677TrackInfoListener and
     * Audio69677FallbackInfoRunnable, which call the three steps below.
     */
    AudioItem.Source trackSource;

    /** Closes the progress step: the lookup is over. */
    static void endTrackInfoLookup(Audio69677 activity) {
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
    }

    /** Prepares the info: a new result is shown from its top. */
    static void prepareTrackInfo(Audio69677 activity) {
        activity.trackInfoScrollY = 0;
    }

    /** Refreshes the info view: showDialog builds it afresh from the fields. */
    static void refreshTrackInfoView(Audio69677 activity) {
        activity.removeDialog(TRACK_INFO_DIALOG);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 0:
                // Dialog 0 is built by DialogFactory.
                dialog = DialogFactory.create(this);
                break;

            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field because onPrepareDialog fills it each time the
                // dialog is shown.
                trackInfoView =
                    inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).
                    setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok,
                                      new DialogInterface.OnClickListener() {
                                          @Override
                                          public void onClick(DialogInterface dialog,
                                                              int whichButton) {
                                              // Closing the dialog either way clears the flag, so
                                              // a later restore does not show it again.
                                              showingTrackInfo = false;
                                          }
                                      }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface iface) {
                                                showingTrackInfo = false;
                                            }
                                        }).
                    create();
                break;

            case GET_TRACK_INFO_DIALOG: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage
                    (getString(R.string.getting_track_info));
                // The progress dialog only builds the UI. The lookup itself starts in
                // onPrepareDialog, which runs on every showDialog.
                progress.setIndeterminate(true);
                progress.setOnCancelListener
                    (new DialogInterface.OnCancelListener() {
                         @Override
                         public void onCancel(DialogInterface dialog) {
                             // Cancelling cancels the running task and clears the pending item.
                             // removeDialog then makes the next showDialog build a fresh dialog
                             // and start a new lookup.
                             if (trackInfoTask != null) {
                                 trackInfoTask.cancel(true);
                                 trackInfoTask = null;
                                 pendingTrackInfoItem = null;
                                 removeDialog(GET_TRACK_INFO_DIALOG);
                             }
                         }
                     });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For TRACK_INFO_DIALOG this fills the view from the trackInfo fields. For
     * GET_TRACK_INFO_DIALOG it starts the lookup for pendingTrackInfoItem. Because Android calls
     * it on every showDialog, each display of the progress dialog starts its own task.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText =
                    trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the "no title" string.
                    if (trackInfoTitle != null &&
                        trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText
                            (getString(R.string.track_has_no_title));
                    }
                }

                View artistLabel =
                    trackInfoView.findViewById(R.id.artist_heading);
                View artistLine =
                    trackInfoView.findViewById(R.id.artist_line);
                TextView artistText =
                    trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider line and text are shown or hidden together, so
                // empty fields leave no stray headings. Artist, album, year, stream info and
                // description all follow this pattern.
                if (trackInfoArtist != null &&
                    trackInfoArtist.length() > 0) {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumLabel =
                    trackInfoView.findViewById(R.id.album_heading);
                View albumLine =
                    trackInfoView.findViewById(R.id.album_line);
                TextView albumText =
                    trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null &&
                    trackInfoAlbum.length() > 0) {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearLabel =
                    trackInfoView.findViewById(R.id.year_heading);
                View yearLine =
                    trackInfoView.findViewById(R.id.year_line);
                TextView yearText =
                    trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null &&
                    trackInfoYear.length() > 0) {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastLabel =
                    trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine =
                    trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText =
                    trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                    trackInfoShoutcast.length() > 0) {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionLabel =
                    trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine =
                    trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText =
                    trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null &&
                    trackInfoDescription.length() > 0) {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // restore the saved scroll position
                        final ScrollView scrollView =
                            trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out the
                            // new text.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GET_TRACK_INFO_DIALOG) {
            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams are queried through MetadataFetcher. Audio69677MetadataListener shows the
                // stream's statistics; album, artist and year are cleared.
                if (item.getSource().isLiveStream()) {
                    MetadataFetcher.DownloaderListener listener = new MetadataFetcher.DownloaderListener() {
                            public void onDownloaderTaskComplete(Object result) {
                                if (result != null) {
                                    // The description comes from the item, since stream metadata
                                    // carries none.
                                    trackInfoDescription = item.getDescription();
                                    new Audio69677MetadataListener(Audio69677.this, item).onMetadataReceived((StreamMetadata) result);
                                } else {
                                    showingTrackInfo = false;
                                    new Audio69677InfoErrorRunnable(Audio69677.this).run();
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                }
                            }
                        };
                    MetadataFetcher shoutcastTask = new MetadataFetcher(listener);
                    trackInfoTask = shoutcastTask;
                    shoutcastTask.execute(item.getUri());
                } else {
                    MetadataFetcher.DownloaderListener listener = new MetadataFetcher.DownloaderListener() {
                            public void onDownloaderTaskComplete(Object result) {
                                if (result != null) {
                                    // Set before the info dialog is shown, because onPrepareDialog
                                    // fills the view only while this is true. Shoutcast data is
                                    // cleared because files have none.
                                    showingTrackInfo = true;
                                    trackInfoTitle = item.getTitle();
                                    trackInfoAlbum = ((TrackInfo) result).getAlbum();
                                    trackInfoArtist = ((TrackInfo) result).getArtist();
                                    trackInfoYear = ((TrackInfo) result).getYear();
                                    trackInfoShoutcast = null;
                                    trackInfoDescription = item.getDescription();
                                    // The progress dialog is removed first, and showDialog is
                                    // posted so it runs after this callback returns.
                                    removeDialog(GET_TRACK_INFO_DIALOG);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;

                                    if (uiHandler != null) {
                                        uiHandler.post(new Runnable() {
                                            public void run() {
                                                showDialog(TRACK_INFO_DIALOG);
                                            }
                                        });
                                    }
                                } else {
                                    showingTrackInfo = false;
                                    removeDialog(GET_TRACK_INFO_DIALOG);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;

                                    // On failure the fields keep their old values and only a toast
                                    // is shown.
                                    if (uiHandler != null) {
                                        uiHandler.post(new Runnable() {
                                            public void run() {
                                                Toast.makeText
                                                    (Audio69677.this,
                                                     R.string.unable_to_get_track_info,
                                                     Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            }
                        };
                    if (item.isAsset()) {
                        AssetTrackInfoLoader assetTask =
                            new AssetTrackInfoLoader(listener);
                        trackInfoTask = assetTask;

                        try {
                            // Asset paths get the playlist's folder prepended when one is set. For
                            // example, folder "audio" and uri "a.mp3" give "audio/a.mp3". A null
                            // or empty folder leaves the uri unchanged. The playlist must be
                            // non-null here.
                            String assetFile = item.getUri();
                            String folder = playlist.getFolder();
                            if ((folder != null) &&
                                (!"".equals(folder))) {
                                assetFile = folder + "/" + assetFile;
                            }
                            AssetFileDescriptor afd =
                                getAssets().openFd(assetFile);
                            // The task reads the tags from the asset's file descriptor and answers
                            // through the listener above.
                            assetTask.execute(afd);
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    public void run() {
                                        // Posted: showDialog shows the dialog after this method.
                                        removeDialog(GET_TRACK_INFO_DIALOG);
                                        Toast.makeText(Audio69677.this,
                                                       R.string.error_no_asset_file,
                                                       Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are neither live streams nor assets have their tags read from
                        // their URI by StreamInfoTask.
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(item.getUri());
                    }
                }
            } else if (uiHandler != null) {
                // With no pending item there is nothing to look up, so only the failure toast is
                // shown.
                uiHandler.post(new Runnable() {
                    public void run() {
                        Toast.makeText
                            (Audio69677.this,
                             R.string.unable_to_get_track_info,
                             Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }


    @Override protected void onActivityResult(int requestCode,
                                              int resultCode,
                                              Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns false only when TelephonyManager reports PHONE_TYPE_NONE. A missing manager counts
     * as capable.
     */
    private boolean isPhoneCapable() {
        boolean capable = true;

        TelephonyManager manager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                capable = false;
            }
        }
        return capable;
    }

    /**
     * Checks run in order: external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and a phone radio is present when a ringtone is requested. Each
     * failed check shows its own toast. Notification and alarm sounds skip the phone check.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
                if (selectedItem != null) {
                    boolean isLive = selectedItem.getSource().isLiveStream();
                    if (isLive) {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream,
                                                 getTypeLabel(ringtoneType)),
                                       Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhoneCapable() && (ringtoneType == TYPE_RINGTONE)) {
                            Toast.makeText(this,
                                           R.string.unable_to_set_ringtone_on_wifi,
                                           Toast.LENGTH_LONG).show();
                        } else {
                            // SetRingtoneService receives the item, the playlist folder and the
                            // type. Its result comes back to SetRingtoneReceiver.
                            Intent setIntent =
                                new Intent(this, SetRingtoneService.class);
                            setIntent.putExtra("com.velteno.mantraallgod.SetRingtoneService.AUDIO_ITEM",
                                               selectedItem);
                            setIntent.putExtra("com.velteno.mantraallgod.SetRingtoneService.AUDIO_FOLDER",
                                               playlist.getFolder());
                            setIntent.putExtra("com.velteno.mantraallgod.SetRingtoneService.RINGTONE_TYPE",
                                               ringtoneType);
                            startService(setIntent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getTypeLabel(ringtoneType)),
                           Toast.LENGTH_LONG).show();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velteno.mantraallgod.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.velteno.mantraallgod.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the manager service's results to the activity. A loaded or expanded playlist
     * replaces the field and is pushed to the player, a missing file triggers an expansion, and an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velteno.mantraallgod.Audio69677.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // whether the service should be handed the new playlist
                boolean trackPrepared = false;
                if (playerService != null) {
                    // Computed against the old playlist field before it is replaced below. It is
                    // true when the service has no playlist or already holds this activity's list,
                    // and it can only be true with the service bound.
                    trackPrepared = (playerService.getPlaylist() == null) ||
                        playerService.getPlaylist().isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // This local variable shadows the field, which is why the field is written through
                // Audio69677.this.
                Playlist playlist = Audio69677_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio69677.this.playlist = playlist;
                    // The stored modes override those in the loaded file, so the user's current
                    // choice wins.
                    Audio69677.this.playlist.setRepeatMode(repeatMode);
                    Audio69677.this.playlist.setShuffleMode(shuffleMode);
                    applyPlaylistToService(Audio69677.this.playlist);
                    populateList(getListView());
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saves the freshly loaded list back through the manager, which also sets it
                    // as the manager's current playlist.
                    savePlaylist();

                    // prepare the track if necessary
                    if (trackPrepared) {
                        playerService.setPlaylist(Audio69677.this.playlist);
                        playerService.syncPlaylist();
                    }

                    refreshSeekBar();
                    // A track paused from this list makes its time text blink again.
                    if ((playerService != null) &&
                        isPlayingPlaylist() &&
                        (playerService.getState() == AudioService.PlaybackState.Paused)) {
                        // start the blinking timer
                        startBlinking();
                    }
                }
            } else if ("com.velteno.mantraallgod.Audio69677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no usable saved file exists, the playlist is built again from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.velteno.mantraallgod.Audio69677.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // whether the service should be handed the new playlist
                boolean trackPrepared = false;
                if (playerService != null) {
                    trackPrepared = (playerService.getPlaylist() == null) ||
                        playerService.getPlaylist().isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio69677_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio69677.this.playlist = playlist;
                    Audio69677.this.playlist.setRepeatMode(repeatMode);
                    Audio69677.this.playlist.setShuffleMode(shuffleMode);
                    applyPlaylistToService(Audio69677.this.playlist);
                    populateList(getListView());
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // prepare the track if necessary
                    if (trackPrepared) {
                        playerService.setPlaylist(Audio69677.this.playlist);
                        playerService.syncPlaylist();
                    }
                }
                hideRefreshSpinner();
            } else if ("com.velteno.mantraallgod.Audio69677.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.velteno.mantraallgod.Audio69677.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusKey = "com.velteno.mantraallgod.PlaylistManager.extra.STATUS";
                String strStatus = intent.getStringExtra(statusKey);
                if (strStatus != null) {
                    // Enum.valueOf throws IllegalArgumentException if the status string is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING causes a visible change.
                    PlaylistStatus status =
                        PlaylistStatus.valueOf(strStatus);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this activity's playlist.
            if (isPlayingPlaylist()) {
                if ("com.velteno.mantraallgod.broadcast.STATE_CHANGED".equals(action)) {
                    String strState = intent.getStringExtra("com.velteno.mantraallgod.extra.STATE");
                    // The state name comes from the STATE extra. valueOf needs an exact
                    // PlaybackState constant name.
                    AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(strState);

                    switch (state) {
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // set the track title to "" only if the current title
                            // isn't "No track loaded"
                            if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            refreshSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        case Preparing:
                            if (playerService != null) {
                                setTrackTitle(playerService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                // The Preparing state resets the bar and the time to zero until
                                // POSITION_CHANGED or refreshSeekBar brings a real position.
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            // Paused makes the elapsed time blink; the Playing, Stopped and
                            // Preparing branches stop the blinking.
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    // Rows are redrawn after every state change, so the list can mark the current
                    // track's new state.
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.velteno.mantraallgod.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position uses the same units as the duration that refreshSeekBar
                        // sets as the bar's maximum. A missing extra gives 0.
                        int seekPosition = intent.getIntExtra("com.velteno.mantraallgod.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.velteno.mantraallgod.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.velteno.mantraallgod.extra.NOW_PLAYING_TEXT");
                    String trackTitle = null;
                    // An empty text shows "no track". A stopped player blanks the title unless it
                    // already shows the "no track" message.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        trackTitle = getString(R.string.no_track);
                    } else {
                        trackTitle = nowPlayingText;

                        if (playerService != null) {
                            if (playerService.getState() == AudioService.PlaybackState.Stopped) {
                                // set the track title to "" only if the current title isn't "No track loaded"
                                if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                    trackTitle = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(trackTitle);
                    supportInvalidateOptionsMenu(); // the share button then shares the new text
                } else if ("com.velteno.mantraallgod.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.velteno.mantraallgod.broadcast.ERROR".equals(action)) {
                    // A player error message replaces the title and is also kept in statusText.
                    String playerError = intent.getStringExtra("com.velteno.mantraallgod.extra.ERROR_MESSAGE");
                    if (playerError != null) {
                        setTrackTitle(playerError);
                    }
                }
            }
        }
    }

    /**
     * Hands the given playlist to the player service, carrying over the
     * service's current track and playback state when it plays the same list.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        if (playerService != null && newPlaylist != null) {
            Playlist servicePlaylist = playerService.getPlaylist();
            if (servicePlaylist != null) {
                // prepareComparison is called before hasSameContent; the content check compares
                // against the playlist field, not the argument.
                Playlist.prepareComparison();
                if (!servicePlaylist.hasSameContent(playlist)) {
                    // A service playing some other list is left alone. Returning here skips
                    // setPlaylist and syncPlaylist entirely.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The index points to the service's current track in the new list. If the
                    // service's own index is -1 or names a different item, the current item is
                    // looked up in newPlaylist, first as the same object and then by URI. For
                    // example, a track at index 2 in the old list found at index 5 in the new one
                    // makes 5 current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                        !AudioItem.isSame(servicePlaylist.getItem(index), playerService.getCurrentItem())) {
                        AudioItem currentItem = playerService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // If the track is not found, newPlaylist keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service holds a playlist, so the list
                // shows the right play or pause state.
                newPlaylist.setPlayerState(playerService.getState());
            }
            playerService.setPlaylist(newPlaylist);
            playerService.syncPlaylist();
        }
    }

    /**
     * Stops the blink and makes the time visible again, in case a tick left it hidden. Nothing
     * happens until the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Shows the spinner on the refresh item when the item exists. Otherwise it records the request
     * for onCreateOptionsMenu, which calls this again once the item exists.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. The bar is enabled only while
     * the service plays this playlist and is disabled otherwise. The bar is looked up again on
     * each call because onStop clears the field.
     */
    private void refreshSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (playerService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (playerService.hasCurrentTrack()) {
                    // The bar's range is the track duration, so progress values from the service
                    // map straight onto it.
                    seekBar.setMax(playerService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(playerService.getNowPlayingText());
                    }

                    int position = playerService.getPosition();
                    // -1 means the position is unknown, so the bar and the time show zero. A
                    // duration of -1 likewise shows a total of "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = playerService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (playerService.isPlaying()) {
                        // Starts the one-second progress loop only while audio is playing; a pause
                        // lets the loop end by itself.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek. Progress set by code is ignored here, which
                        // avoids a seek for every update.
                        if (fromUser) {
                            if (playerService != null) {
                                if (isPlayingPlaylist()) {
                                   playerService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                // playerService is known to be non-null inside this branch.
                updatePlayPauseButtons(playerService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Updates the bar and the elapsed time from the service, then posts itself again after 1000 ms
     * while the service reports playing. Once playback stops, the loop stops too; refreshSeekBar
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (playerService != null) {
                if (seekBar != null) {
                    int position = playerService.getPosition();
                    // A position of -1 is passed to the bar unchanged, and the text shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder localBinder) {
            ServiceBinder binder = (ServiceBinder) localBinder;
            // The binder gives direct access to the AudioService object, so later calls on it are
            // plain method calls.
            playerService = (AudioService) binder.getService();
            playerBound = true;

            refreshSeekBar();
            if (playerService.getState() ==
                AudioService.PlaybackState.Paused) {
                // start the blinking timer
                startBlinking();
            }

            // adopt the service's playlist if it holds the same tracks;
            // if the service has no playlist, give it the activity's playlist
            // and prepare the current track without starting playback
            if (playlist != null && playerService != null) {
                Playlist activePlaylist = playerService.getPlaylist();
                if (activePlaylist != null && activePlaylist.size() != 0) {
                    // If the service's list holds the same tracks, the activity adopts that
                    // object. The activity, the adapter and the service then share one playlist
                    // instance, so index and mode changes made through any of them are seen by
                    // all.
                    if (playlist.hasSameSource(activePlaylist)) {
                        playlist = activePlaylist;
                        playerService.syncPlaylist();
                        playerService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(activePlaylist);
                        }
                    }
                } else {
                    playerService.setPlaylist(playlist);
                    playerService.syncPlaylist();
                    playerService.setAutoPlay(false);
                }
                if (needsRestore) {
                    playTrackAt(0);
                    needsRestore = false;
                }
            }
            // The indicators are updated from the stored modes after the playlist may have been
            // replaced.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only playerBound is cleared here. bindRequested stays set, so onStop still calls
            // unbindService.
            playerBound = false;
        }
    };

    private ServiceConnection cacheConnection =
        new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name,
                                           IBinder localBinder) {
                ServiceBinder binder = (ServiceBinder) localBinder;
                cacheService = (AudioCacheService) binder.getService();
                cacheBound = true;
                // The cache service loads this playlist's cache records from the named file once
                // it is bound.
                cacheService.loadCache("Audio69677_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                // The cache task reference is dropped together with the connection.
                audioCacheTask = null;
            }
        };

    /**
     * Asks the manager service to read the saved playlist file if it is no older than
     * cacheAgeMillis. The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * leads to an expansion.
     */
    private void loadPlaylist(long cacheAgeMillis) {
        Intent pmIntent =
            new Intent("com.velteno.mantraallgod.Audio69677.PlaylistManager.action.LOAD",
                       null,
                       this,
                       Audio69677_PlaylistManager.class);
        pmIntent.putExtra("com.velteno.mantraallgod.PlaylistManager.extra.FILENAME",
                          "Audio69677_playlist.json");
        pmIntent.putExtra("com.velteno.mantraallgod.PlaylistManager.extra.MAX_AGE_MILLISECS",
                          cacheAgeMillis);
        startService(pmIntent);
    }

    /**
     * Sends the current playlist to the manager to be written to the JSON file. The static slot
     * must be filled before startService, because the service reads the list from there.
     */
    private void savePlaylist() {
        Intent pmIntent =
            new Intent("com.velteno.mantraallgod.Audio69677.PlaylistManager.action.SAVE",
                       null,
                       this,
                       Audio69677_PlaylistManager.class);
        pmIntent.putExtra("com.velteno.mantraallgod.PlaylistManager.extra.FILENAME",
                          "Audio69677_playlist.json");
        Audio69677_PlaylistManager.setCurrentPlaylist(playlist);
        startService(pmIntent);
    }

    /**
     * Shows pause while this playlist is playing and play otherwise, so exactly one of the two is
     * visible when both exist. Playback of another playlist counts as not playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = false;
        if (playing && isPlayingPlaylist()) {
            isPlaying = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * Any mode other than SHUFFLE shows the "shuffle off" icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageView shuffleIndicator =
            (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable
                        (getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;

                case SHUFFLE:
                    shuffleIndicator.setImageDrawable
                        (getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;

                default:
                    shuffleIndicator.setImageDrawable
                        (getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Each repeat mode has its own icon; an unknown mode shows the "off" icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator =
            (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable
                        (getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable
                        (getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable
                        (getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;

                default:
                    repeatIndicator.setImageDrawable
                        (getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Each tick of the controller runs this runnable, which sets the elapsed time visible or
     * invisible and flips the phase. The timing of the ticks is left to BlinkController.
     */
    private BlinkController blinker =
        new BlinkController(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });

    @Override public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (playerService != null) {
                    // Play hands the activity's playlist to the service and plays its current
                    // index. Without a playlist it plays index 0.
                    playerService.setPlaylist(playlist);
                    playerService.syncPlaylist();
                    Intent playIntent =
                        new Intent(playerService.getPlayAction(),
                                   null,
                                   this,
                                   playerService.getClass());
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.velteno.mantraallgod.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.velteno.mantraallgod.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            } else if (id == R.id.pause) {
                if (playerService != null) {
                    Intent pauseIntent =
                        new Intent(playerService.getPauseAction(),
                                   null,
                                   this,
                                   playerService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (playerService != null) {
                    Intent stopIntent =
                        new Intent(playerService.getStopAction(),
                                   null,
                                   this,
                                   playerService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this list, prev and next are sent to it. Otherwise only
                // the activity's current index moves, and the list is redrawn to mark the new
                // current row.
                if (isPlayingPlaylist()) {
                    Intent prevIntent =
                        new Intent(playerService.getPreviousAction(),
                                   null,
                                   this,
                                   playerService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        BaseAdapter adapter =
                            (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent =
                        new Intent(playerService.getNextAction(),
                                   null,
                                   this,
                                   playerService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        BaseAdapter adapter =
                            (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // The shuffle box toggles between the two modes and shows a toast naming the new
                // mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                   getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                   getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Each tap of the repeat box moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and
                // ALL_TRACKS back to OFF, with a toast for each.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                      getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                      getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                      getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Reuses one Toast so a new message replaces the one on screen. Null or empty messages are
     * dropped.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the saved state still carries
        // the title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and a file exists at the
     * path the service gives for it.
     */
    private boolean hasCacheFile(String uri) {
        return cacheService != null &&
            uri != null &&
            uri.length() > 0 &&
            new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Maps a ringtone type to its label for toasts. Only 1, 2 and 4 are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        String typeLabel = null;
        switch (type) {
            case TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;

            case TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;

            case TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeLabel;
    }

    /**
     * @return a plain text share intent describing the current track
     */
    private Intent createShareIntent() {
        // The text is built in three steps. If the service has a track, it is "listening to" plus
        // the now-playing title, skipped when empty or equal to "no track", and then the item's
        // URI when it has a link. Otherwise, with a current index, it comes from
        // getNowPlayingText. Otherwise it names the app.
        String nowPlayingText = "";

        if (playerService != null && playerService.hasCurrentTrack()) {
            String trackTitle = playerService.getNowPlayingText();
            if (trackTitle != null &&
                trackTitle.length() > 0 &&
                !trackTitle.equals(getString(R.string.no_track))) {
                nowPlayingText = getString(R.string.listening_to, trackTitle);
            }

            AudioItem currentItem = playerService.getCurrentItem();
            if (currentItem != null && currentItem.hasLink()) {
                if (nowPlayingText.length() > 0) {
                    nowPlayingText = nowPlayingText + " ";
                }
                nowPlayingText = nowPlayingText + currentItem.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
        }

        if (nowPlayingText.length() == 0) {
            nowPlayingText = getString(R.string.listening_to, ActionBarHelper.getAppName(this, this.themeIndex));
        }

        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);

        return sendIntent;
    }


    /**
     * Builds the share text for an item. Album, artist and year are appended in that order in one
     * bracket, separated by commas. For example, title "Om", album "Chants" and artist "Choir"
     * give "Om (Chants, Choir)". The URI is added when the item has a link. With no title, the
     * bare URI is used, and the result is wrapped in the listening_to format.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            nowPlayingText = audioItem.getTitle();

            boolean hasText = (nowPlayingText != null && nowPlayingText.length() > 0);
            if (hasText) {
                String album = audioItem.getAlbum();
                String artist = audioItem.getArtist();
                String year = audioItem.getYear();

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                boolean hasAlbumArtist = hasAlbum || hasArtist;
                if (hasAlbumArtist || hasYear) {
                    nowPlayingText = nowPlayingText + " (";

                    if (hasAlbum) {
                        nowPlayingText = nowPlayingText + album;
                        if (hasArtist) {
                            nowPlayingText = nowPlayingText + ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlayingText = nowPlayingText + artist;
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText = nowPlayingText + year;
                    }
                    nowPlayingText = nowPlayingText + ")";
                }
                if (audioItem.hasLink()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText = nowPlayingText + audioItem.getUri();
                }
            } else {
                String uri = audioItem.getUri();
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = audioItem.getUri();
                } else {
                    nowPlayingText = "";
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Reconciles the cache service's records with this playlist off the UI thread and reports
     * whether any record changed. The activity field must be set before execute, because every
     * step reads through it.
     */
    private final class CacheRefreshTask
        extends AsyncTask<Void, Void, Boolean> {
        Audio69677 activity;

        @Override
        protected Boolean doInBackground(Void... dummy) {
            boolean changed = false;
            if (activity.playlist != null &&
                activity.cacheService != null) {
                boolean keepCompleted = CachePreferences.keepExistingFiles();
                boolean autoDownload = CachePreferences.autoDownloadQueued();
                if (activity.playerService != null) {
                    boolean isLoadedPlaylist =
                        activity.playlist.isSamePlaylist
                        (activity.playerService.getPlaylist());
                    // When another playlist is loaded, the current item is an empty placeholder.
                    // The status block below also requires isLoadedPlaylist, so no entry is marked
                    // as playing.
                    AudioItem currentItem =
                        (isLoadedPlaylist) ?
                        activity.playerService.getCurrentItem() :
                        AudioItem.createEmpty();
                    int size = activity.playlist.size();
                    // Stops early when the task is cancelled; onStop cancels it.
                    for (int i = 0; (i < size) && !isCancelled(); i += 1) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.getUri();
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem =
                                    activity.cacheService.getItem(uri);
                                if (cacheItem.isCached()) {
                                    // A completed entry is marked uncached when the keep-files
                                    // preference is off, or when its file is gone from disk.
                                    if (!keepCompleted ||
                                        !activity.hasCacheFile(uri)) {
                                        activity.cacheService.
                                            setCached(uri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.Status cacheState =
                                    cacheItem.getState();
                                // Queued items are downloaded when auto-download is on, as long as
                                // they are cacheable and not live streams. Items recorded as
                                // playing or streaming that are no longer current are set to
                                // STOPPED.
                                if (autoDownload &&
                                    (cacheState == CacheItem.Status.QUEUED)) {
                                    if (item.isCacheable() &&
                                        !item.getSource().isLiveStream()) {
                                        activity.cacheService.
                                            download(item.
                                                     getUri(),
                                                     false,
                                                     false);
                                    }
                                } else if (((cacheState == CacheItem.Status.PLAYING) ||
                                            (cacheState == CacheItem.Status.STREAMING)) &&
                                           (!isLoadedPlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus
                                        (uri,
                                         CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's record follows the player: STREAMING or PLAYING
                            // while it plays, and PAUSED while paused. A stopped player leaves the
                            // record as it is.
                            if (isLoadedPlaylist && isCurrent) {
                                if (activity.playerService.isPlaying()) {
                                    if (activity.playerService.isStreaming()) {
                                        activity.cacheService.setStatus
                                            (uri,
                                             CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus
                                            (uri,
                                             CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.playerService.isPaused()) {
                                    activity.cacheService.setStatus
                                        (uri,
                                         CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file check runs, because the current track
                    // is unknown.
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); i += 1) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.getUri();
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem =
                                    activity.cacheService.getItem(uri);
                                if (cacheItem.isCached()) {
                                    if (!keepCompleted ||
                                        !activity.hasCacheFile(uri)) {
                                        activity.cacheService.
                                            setCached(uri, false);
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
        protected void onPostExecute(Boolean result) {
            boolean changed = result.booleanValue();
            // Rows are redrawn only when a record changed and the task was not cancelled.
            if (!isCancelled() && changed) {
                BaseAdapter adapter =
                    (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
