/*
 * Runs a playlist screen that lists the tracks and drives playback through a bound AudioService,
 * with a control bar for play, pause, previous, next, shuffle and repeat, plus a seek bar and time
 * labels. onCreate builds the playlist straight from array resources, or, for an expandable list,
 * asks Audio69675_PlaylistManager to load or expand it. The result comes back as a broadcast to
 * PlaylistManagerReceiver, which installs the list, hands it to the service and refreshes the
 * adapter. onStart binds the service and registers the receivers, and onStop undoes both, so
 * service-dependent paths check playerService first. Shuffle and repeat choices live in a shared
 * preferences file and are copied into both the local and the service playlist.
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
import android.media.RingtoneManager;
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

/**
 * A music player activity with an internal playlist.  Shows a music player control displaying
 * seek position and play controls, together with an list view of tracks
 * in the player's playlist.
 *
 */
public class Audio69675 extends SherlockListActivity
	implements View.OnClickListener
{
	/**
	 * Parsed with Color.parseColor in onCreate; if it cannot be parsed, the exception is swallowed
	 * and the title keeps the colour from its layout.
	 */
	private static final String TRACK_TITLE_COLOR = "#bebebe";
	/**
	 * History file name handed to the ShareActionProvider in onCreateOptionsMenu, so that provider
	 * keeps its share-target history under this name.
	 */
	private static final String share_history_file = "share_history.xml";
	/**
	 * Shared by every instance of the screen; onCreate uses it to turn the resource name
	 * "button_grid" into an id for the action bar setup.
	 */
	private static ActionBarHelper.ResourceMapper resourceMapper = new ActionBarHelper.ResourceMapper();
	/**
	 * Name of the shared preferences file holding the repeat and shuffle choices under the two
	 * keys below; setRepeatMode and setShuffleMode write it, getRepeatMode and getShuffleMode read
	 * it, so the choice outlives this activity.
	 */
	static final String PREF_FILE = "com.velteno.mantraallgod.AudioActivity";
	static final String KEY_REPEAT_MODE = "REPEAT_MODE";
	static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; id 0 is
	 * handled there as well and builds a DialogFactory dialog.
	 */
	final static int DIALOG_TRACK_INFO = 2;
	final static int DIALOG_GETTING_TRACK_INFO = 3;
	
	// 主題代碼
	int themeIndex = -1;
	private static boolean sDebugEnabled = true;
	/**
	 * Bundle key for the ListView's saved scroll state, written in onSaveInstanceState and read
	 * back in onRestoreInstanceState.
	 */
	private static final String KEY_LIST_STATE = "listState";
	// 播放模式，串流 or 下載
	private PlaybackSource playbackSource = PlaybackSource.STREAM;
	// 提醒用Toast
	private Toast toast = null;
	
	// 更新快取清單狀態的背景工作
	private CacheRefreshTask cacheRefreshTask;
	// 快取工作
	private AudioCacheTask audioCacheTask;
	// 內部播放清單
	private Playlist playlist;
	// 進度條
	private SeekBar seekBar;
	
	// 是否已連接音訊播放服務
	private boolean serviceBound = false;
	// 是否連接音訊播放服務中
	private boolean serviceBinding = false;
	
	// 手機鈴聲
	private boolean ringtoneEnabled = true;
	// 手機通知聲
	private boolean notificationEnabled = true;
	// 手機鬧鐘聲
	private boolean alarmEnabled = true;
	// 分享
	private boolean shareEnabled = true;
	// 分享選單
	private boolean shareMenuEnabled = true;
	// 目前時間閃爍狀態
	private boolean blinkState = false;
	// 歌曲標題
	private TextView trackTitleView;
	// 當前時間
	private TextView currentTimeView;
	// 總時間
	private TextView totalTimeView;
	// 歌曲狀態訊息
	private String statusText;
	// 播放暫停按鈕
	private ImageButton playButton;
	/**
	 * Play and pause share one place in the control bar: updatePlayPauseButtons makes one visible
	 * and the other GONE, and both fields are filled lazily there or in onCreate.
	 */
	private ImageButton pauseButton;
	// 刷新選單項目
	private MenuItem refreshMenuItem;
	// 待顯示刷新進度
	private boolean refreshProgressPending;
	// 需要刷新動作
	private boolean needRefreshAction;

	// 單曲訊息 View
	private View trackInfoView;
	// 單曲訊息捲動位置
	int trackInfoScrollY;
	/**
	 * These six strings feed the track-info dialog; the info task listener fills them,
	 * onSaveInstanceState keeps them across rotation, and onPrepareDialog hides the artist, album,
	 * year, shoutcast or description row whose text is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	// 等待數據賦值項目
	AudioItem pendingTrackItem;
	// 取得單曲訊息的工作
	InfoTask trackInfoTask;
	// 可擴張播放清單
	private boolean playlistExpandable;
	// 待開始播放，延緩開始
	private boolean startPlaybackPending;
	// 設置變化
	private boolean isRetainingConfig;
	// 清單狀態
	private Parcelable listState;
	// 顯示單曲訊息
	boolean showingTrackInfo;
	// 播放清單位移
	private int playlistOffset;
	
	// Background image
	private ImageView backgroundImage;
	// 快取服務
	private AudioCacheService cacheService;
	// 播放服務
	private AudioService playerService;
	// 快取連接
	private boolean cacheBound;

	// 接收器
	private AudioServiceReceiver serviceReceiver;
	// 鈴聲
	private SetRingtoneReceiver ringtoneReceiver;
	// 播放清單接收器
	private PlaylistManagerReceiver playlistReceiver;

	// UI 執行緒 Handler
	private final Handler handler = new Handler();
	// 螢幕旋轉角度
	private int displayRotation = -1;
	
	/** 
	 * 主要功能：播放連接
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// Runs once a bindService from onStart or playTrackAt completes; the binder must be a
		// ServiceBinder whose getService returns the AudioService, otherwise the cast throws.
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// 取得播放器服務
			playerService = (AudioService)((ServiceBinder)service).getService();
			serviceBound = true;
			
			// 播放器初始化
			setupSeekBar();

			// When the screen comes back to a service that is already paused, the current time
			// starts blinking at once, as a Paused broadcast would have done.
			if (playerService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
					blinker.start();
			}
			
			// Three cases: the service has no tracks, so it takes this screen's playlist; the
			// service already plays a list from the same source, so this screen adopts the
			// service's instance; otherwise the service keeps its own list and this screen keeps
			// its own.
			if (playlist != null && playerService != null)
			{
				Playlist servicePlaylist = playerService.getPlaylist();
		
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					playerService.setPlaylist(playlist);
					playerService.syncPlaylist();
					playerService.setAutoPlay(false);
				}
		
				else if (playlist.hasSameSource(servicePlaylist))
				{
					// After this assignment both sides hold the same object, so later changes to
					// shuffle, repeat or current index made here act directly on the list the
					// service plays.
					playlist = servicePlaylist;
					playerService.syncPlaylist();
					playerService.setAutoPlay(false);
					
					PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
					
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
		
				// A start deferred until the service connected begins from track 0, and the flag
				// is consumed so it cannot fire twice.
				if (startPlaybackPending)
				{
					playTrackAt(0);	
					startPlaybackPending = false;
				}
	
			}

			// The indicators are driven from the stored preferences, not the playlist, so they
			// show the saved choice even when no playlist has arrived yet.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		// Only the flag is cleared; playerService keeps its reference until onDestroy, so code
		// that tests playerService for null still sees the old object.
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};
	/**
	 * 快取連接
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// As soon as the cache service connects it loads its index from the named data file,
		// before any download or status call from the context menu or the refresh task reaches it.
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder)service).getService();
			cacheBound = true;
			
			cacheService.loadCache("Audio69675_cache.dat");
		}
		public void onServiceDisconnected(ComponentName name)
		{
			// The service reference stays set; only the bound flag and the pending cache task are
			// dropped.
			cacheBound = false;
			audioCacheTask = null;
		}
	};
	// 控制列閃爍控制器：暫停時讓目前時間閃爍
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		// BlinkController runs this repeatedly while paused; each call flips blinkState, so with
		// blinkState false the label is hidden and the flag becomes true, and the next call shows
		// it again.
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkState)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				blinkState = !blinkState;
			}
		}
	});
	/**
	 * Method: onCreate()
	 * 主要功能： 1.播放控制列     2.ActionBar 主題
	 *           3.播放清單放ListView     4.硬體螢幕旋轉方向
	 */
	public void onCreate(Bundle savedInstanceState)
	{	
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audio_list);

		// The control bar is inflated from a ViewStub; a NO_ID inflated id makes the inflated root
		// keep the id from its own layout instead of taking a new one.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			
			controlsStub.setInflatedId(View.NO_ID);

			View controlsView = controlsStub.inflate();

			// With no view back from the stub it is set GONE so it takes no room; otherwise only
			// the title colour is adjusted.
			if (controlsView == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
			else
			{
				TextView titleView = controlsView.findViewById(R.id.track_title);
				
				if (titleView != null)
				{
					try
					{
						titleView.setTextColor(Color.parseColor(TRACK_TITLE_COLOR));
					}
					catch (IllegalArgumentException e) {
						// Ignore exception and use current color
					}
				}
			}
		}
		
		// Each button is looked up only while its field is still null; updatePlayPauseButtons does
		// the same lazy lookup, so either place may fill the fields first.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		// Each control gets this activity as its listener only if the layout contains it; onClick
		// then tells them apart by view id.
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		View shufflePanel = findViewById(R.id.indicator_shuffle_box);
		if (shufflePanel != null)
		{
			shufflePanel.setOnClickListener(this);
		}
		View repeatPanel = findViewById(R.id.indicator_repeat_box);
		if (repeatPanel != null)
		{
			repeatPanel.setOnClickListener(this);
		}
		
		// themeIndex starts at -1 as the 'not chosen yet' value, so ActionBarHelper picks the
		// theme index once per instance and onStart reapplies it.
		if (themeIndex == -1)
			themeIndex = ActionBarHelper.getThemeIndex(this);
		
		ActionBar bar = getSupportActionBar();
		if (bar != null)
		{
			ActionBarHelper.initActionBar(bar, false, resourceMapper.getResourceId(this, "button_grid"));
			ActionBarHelper.applyTheme(this, bar, themeIndex);
		}
		
		ListView lv = getListView();
		// Long-pressing a row opens the menu built in onCreateContextMenu, whose selections land
		// in onContextItemSelected.
		registerForContextMenu(lv);

		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null)
		{
			ImageHelper.setBackgroundImage(backgroundImage, getResources(), R.drawable.audio69675_background_image);
		}
		
		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null)
			backgroundFrosting.setBackgroundColor(0x7f333333);
		
		// Becomes true when a track-info lookup was under way before the restart; that, or an open
		// info dialog, makes the load below accept no saved-file age.
		boolean trackInfoPending = false;
		
		// Restores the info-dialog text, the refresh flags, the expandable flag and the title
		// after a configuration change; the list scroll position is restored on its own path
		// through onRestoreInstanceState and onResume.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				trackInfoPending = true;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			// setTrackTitle both stores and shows the text, so the title survives rotation before
			// the service reconnects and sends a fresh one.
			if (statusText != null)
				setTrackTitle(statusText);
			
			refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		startPlaybackPending = false;

		// While the manager is already loading or expanding, its result broadcast is still to
		// come, so no second request is sent here.
		if (!Audio69675_PlaylistManager.isLoadingOrExpanding(this))
		{
			// An expandable list is obtained from the manager as a saved file or a fresh
			// expansion; a fixed list is built here straight from the four array resources.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio69675_track_types, R.array.Audio69675_track_files);
			
			if (playlistExpandable)
			{
				needRefreshAction = true;
				
				// Maximum age passed to the manager for the saved playlist file: 0 when an info
				// dialog was open or pending, otherwise 24 * 60 * 60 * 1000 = 86,400,000 ms, a
				// file up to one day old.
				long maxAgeMillis = 0L;
				
				if (showingTrackInfo || trackInfoPending)
					maxAgeMillis = 0L;
				else
					maxAgeMillis = 24 * 60 * 60 * 1000L; // 24 hours
				
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// The fixed playlist takes its shuffle and repeat modes from the stored
				// preferences, so it starts in the user's last choice.
				playlist = new Playlist.PlaylistExpander(this).setName("Audio69675/playlist_491596_325493_69675")
					.setTracks(this, R.array.Audio69675_track_files, R.array.Audio69675_track_titles,
						R.array.Audio69675_track_descriptions, R.array.Audio69675_track_types)
					.setStartMode(Playlist.StartMode.AUTOMATIC).setShuffleMode(getShuffleMode()).setRepeatMode(getRepeatMode())
					.setOwner(getClass().getName()).build();
				
				// Only a fixed list gets its adapter here; an expandable list gets one when
				// PlaylistManagerReceiver handles the loaded or expanded broadcast.
				refreshListAdapter(lv);
			}
		}
		else
		{
			// Without saved state the expandable flags must be computed here, because the branch
			// above that sets them was skipped; with saved state they came from the bundle.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio69675_track_types,
					R.array.Audio69675_track_files);
			}
			
			// If an expansion is running, the refresh spinner is requested; before the menu exists
			// showRefreshProgress only records the request.
			if (Audio69675_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// activity log
		ActivityLifecycleTracker.onCreate(this);
		
		// crash report
		CrashReporter.init(this);
		
		// 螢幕旋轉方向
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		if (display != null)
			displayRotation = display.getRotation();
	}
	protected void onStart()
	{
		super.onStart();
		
		ActivityLifecycleTracker.onStart(this);
		
		ActionBarHelper.updateTheme(getSupportActionBar(), themeIndex);

		// The playback source preference is read again on every start, so a value changed while
		// the screen was stopped is picked up.
		playbackSource = PodcastPreferences.getPlaybackSource(this);

		// serviceBinding stops a second bindService while the first is still connecting; onStop
		// clears both flags, so each start after a stop binds once.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			
			// The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
			// the service if it is not running.
			Intent intent = new Intent("com.velteno.mantraallgod.audio.action.START", null, this, AudioService.class);  
			intent.putExtra("com.velteno.mantraallgod.extra.PLAYER_TYPE", 0);
			
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only while its field is null, and onStop unregisters and
		// nulls it, so registrations pair up across start and stop cycles.
		if (serviceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.velteno.mantraallgod.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.velteno.mantraallgod.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.velteno.mantraallgod.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.velteno.mantraallgod.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.velteno.mantraallgod.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			serviceReceiver = new AudioServiceReceiver();
			
			if (serviceReceiver != null)
				registerReceiver(serviceReceiver, intentFilter);
		}
		
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.velteno.mantraallgod.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.velteno.mantraallgod.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, intentFilter);
		}
		
		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.velteno.mantraallgod.Audio69675.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.velteno.mantraallgod.Audio69675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.velteno.mantraallgod.Audio69675.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.velteno.mantraallgod.Audio69675.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.velteno.mantraallgod.Audio69675.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, intentFilter);
		}
			
		// onStop cleared seekBar, so it is looked up again; while the service is not playing this
		// playlist the bar is only disabled, and onServiceConnected repeats the setup after
		// binding.
		setupSeekBar();
	}
	/** 
	 * 可擴張列表的生命週期
	 */
	protected void onRestart()
	{
		super.onRestart();
		
		// Only an expandable list is refreshed when the user comes back: an EXPANDED status takes
		// a new expansion, a SAVED status reloads the file up to one day old, and any other status
		// does nothing.
		if (playlistExpandable)
		{
			ActivityLifecycleTracker.onRestart();
			
			PlaylistStatus status = Audio69675_PlaylistManager.getStatus(this);
			
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(24 * 60 * 60 * 1000L); // 24 hours
		}
	}
	protected void onResume()
	{
		super.onResume();

		// listState comes from onRestoreInstanceState or onSaveInstanceState; it is applied once
		// and cleared so a later resume keeps the current scroll.
		if (listState != null)
		{
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
	
		ActivityLifecycleTracker.onResume(this);
	}
	public void onBackPressed()
	{
		ActivityLifecycleTracker.onBackPressed(this);
		
		super.onBackPressed();
	}
	protected void onPause()
	{
		ActivityLifecycleTracker.onPause(this);
		
		super.onPause();

		// The scroll position is written to preferences on every pause, and refreshListAdapter
		// reads it back when an adapter is set up.
		saveListPosition();

		isRetainingConfig = false;
	}
	protected void onUserLeaveHint()
	{
	}
	protected void onStop()
	{
		super.onStop();
		
		// An expandable list is written back to its JSON file on stop, unless the manager is
		// already saving or expanding it.
		if (playlistExpandable)
		{
			if (!Audio69675_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}
		
		// The cache refresh task is cancelled and dropped; its loop checks isCancelled on each
		// item and onPostExecute skips the redraw.
		if (cacheRefreshTask != null)
		{
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		
		// Both binding flags are reset, so the next onStart binds again. A binding still waiting
		// for onServiceConnected, or one whose service disconnected, is released as well.
		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (serviceReceiver != null)
		{
			unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Dropping the cached views makes setTrackTitle and setupSeekBar look them up again after
		// a restart, and makes seekUpdater stop rescheduling itself, since it needs a non-null
		// seekBar.
		trackTitleView = null;
		seekBar = null;
		
		// Besides removing any spinner, this clears refreshProgressPending so a stale request is
		// not replayed by the next menu.
		hideRefreshProgress();
		
		ActivityLifecycleTracker.onStop(this);	
	}
	protected void onDestroy()
	{
		ActivityLifecycleTracker.onDestroy(this);
		super.onDestroy();
	
		// A running info task is cancelled so its listener cannot show a dialog for this destroyed
		// activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		playerService = null;
		// The blinking time of a paused track ends with the screen.
		blinker.stop();

		// The background view's image and background drawables are cleared and the field dropped,
		// so the view no longer holds them.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	public Object onRetainNonConfigurationInstance()
	{
		// Sets the flag for a configuration-change restart; onPause clears it again.
		isRetainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}
	/**
	 *  Save settings when switching orientations (e.g. Landscape or Portrait)
	 */
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);

		// The list scroll state goes both into the bundle and into listState, where onResume can
		// apply it.
		listState = this.getListView().onSaveInstanceState();
		bundle.putParcelable(KEY_LIST_STATE, listState);

		// Managed dialogs are recreated after rotation; keeping the pending item lets
		// onPrepareDialog restart the lookup for it, and makes onCreate load with a zero maximum
		// age.
		if (pendingTrackItem != null)
			bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
		
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The info dialog's scroll offset is captured here and reapplied by the post in
		// onPrepareDialog when the dialog is shown again.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		
		bundle.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		bundle.putString("StatusText", statusText);
	}
	/**
	 *  Restore settings when switching orientations (e.g. Landscape or Portrait)
	 */
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
		
		// Only stored in listState here; onResume applies it after onCreate and onStart may have
		// set the adapter.
		listState = bundle.getParcelable(KEY_LIST_STATE);
	}

	/**
	 *  Ask the playlist manager service to expand the playlist asynchronously
	 */
	private void expandPlaylist()
	{
		// Builds an empty named playlist with the current modes and hands it over through
		// setCurrentPlaylist; the intent then tells the manager which arrays to expand it from,
		// which JSON file to use and to save it afterwards.
		Intent intent = new Intent("com.velteno.mantraallgod.Audio69675.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio69675_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		
		Playlist expandingPlaylist = expander.setName("Audio69675/playlist_491596_325493_69675").setStartMode(Playlist.StartMode.AUTOMATIC).setShuffleMode(getShuffleMode()).setRepeatMode(getRepeatMode()).setOwner(Audio69675.this
			.getClass().getName()).build();
		
		// If the builder gives no playlist, the user gets a toast and the list is refreshed with
		// whatever playlist this screen already has.
		if (expandingPlaylist != null)
		{
			Audio69675_PlaylistManager.setCurrentPlaylist(expandingPlaylist);
			
			intent.putExtra("com.velteno.mantraallgod.PlaylistManager.extra.FILES_RES_ID", R.array.Audio69675_track_files);
			intent.putExtra("com.velteno.mantraallgod.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio69675_track_titles);
			intent.putExtra("com.velteno.mantraallgod.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio69675_track_descriptions);
			intent.putExtra("com.velteno.mantraallgod.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio69675_track_types);
			intent.putExtra("com.velteno.mantraallgod.PlaylistManager.extra.FILENAME", "Audio69675_playlist.json");
			intent.putExtra("com.velteno.mantraallgod.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			
			startService(intent);
			showRefreshProgress();
		}
		else
		{
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			
			refreshListAdapter(getListView());
		}
	}
	/**
	 *  Load tracks into list adapter and restore play position if needed
	 */
	private void refreshListAdapter(ListView listView)
	{
		if (listView != null)
		{
			// The first call creates the adapter with the row layout; later calls swap the new
			// playlist into the existing adapter so the ListView keeps the same adapter object.
			if (getListAdapter() == null)
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio69675));
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			
			// 恢復清單位置
	        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	        if (prefs != null)
	        {
	            // Reads what saveListPosition stored: listIndex is the first visible row and
	            // listTop its pixel offset, so setSelectionFromTop returns the list to where it
	            // was; without saved values it shows the top.
	            final int listIndex = prefs.getInt("listIndex", 0);
	            final int listTop = prefs.getInt("listTop", 0);
		        getListView().setSelectionFromTop(listIndex, listTop);
	        }
	        
			// A deferred start plays from track 0 only when the service is stopped, or paused on a
			// different playlist; a paused copy of this playlist is left to resume. The flag is
			// consumed in every case.
			if (startPlaybackPending && playlist != null && playerService != null)
			{
				boolean isThisPlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
					
				if (playerService.isStopped() || (playerService.isPaused() && !isThisPlaylist))
				{
					playTrackAt(0);
				}
	
				startPlaybackPending = false;
			}
		}
	}
	/**
	 *  Start playing the playlist from the track at the given index
	 */
	private void playTrackAt(int itemIndex)
	{
		// The chosen index is set on the local playlist before the list is handed to the service,
		// and it also travels as TRACK_INDEX in the play intent.
		if (playlist != null)
			playlist.setCurrentIndex(itemIndex);
		
		// The adapter is asked for the item at the same index; with no item there or no service,
		// nothing is started.
		AudioItem item = (AudioItem) getListAdapter().getItem(itemIndex);
		
		if (item != null && playerService != null)
		{
			playerService.setPlaylist(playlist);
			playerService.syncPlaylist();
			playerService.setAutoPlay(false);
	
			// The play request goes through startService with the service's own play action, after
			// the playlist is synced and autoplay switched off.
			Intent intent = new Intent(playerService.getPlayAction(), null,
			this, playerService.getClass());
			intent.putExtra("com.velteno.mantraallgod.extra.TRACK_INDEX", itemIndex);

			startService(intent);
		
			// Clearing trackTitleView makes setupSeekBar fetch the now-playing text from the
			// service again.
			trackTitleView = null;
			
			// If the service is not bound yet, the same intent binds it and onServiceConnected
			// sets up the seek bar; otherwise the bar is set up right away.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
			else
				setupSeekBar();
		}
	}
	protected void onListItemClick(ListView parent, View v, int position, long id)
	{
		// playlistOffset turns a list row into a playlist index; a negative index is ignored and
		// only the superclass sees the click.
		int trackIndex = playlistOffset + position;
		
		if (trackIndex >= 0)
		{
			playTrackAt(trackIndex);
		}
		
		super.onListItemClick(parent, v, position, id);
	}
	/**
	 * Set repeat mode for current playlist
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		// The mode is written to the service, the local playlist, the indicator and the
		// preferences file, so every reader sees the same choice; commit writes the preference
		// synchronously.
		if (playerService != null)
			playerService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.setRepeatMode(repeatMode);
		
		updateRepeatIndicator(repeatMode);

	    SharedPreferences prefs = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
			    editor.putString(KEY_REPEAT_MODE, repeatMode.name());
			    editor.commit();
			}
		}
	
		// A null or empty message means no toast: menu selections pass null, while a tap on the
		// indicator passes the text to show.
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}
	/**
	 * Set shuffle mode for current playlist
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		if (playlist != null)
		{
			// Choosing SHUFFLE shuffles the local playlist again on every call, even when it was
			// already shuffled.
			playlist.setShuffleMode(shuffleMode);
			
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = null;
		
		if (playerService != null)
		{
			servicePlaylist = playerService.getPlaylist();
		}

		// The service's list gets the mode as well, but is reshuffled only when its order differs
		// from the local list; when both are the same object, as after onServiceConnected, it was
		// just shuffled and keeps that order.
		if (servicePlaylist != null)
		{
			servicePlaylist.setShuffleMode(shuffleMode);

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean createShuffle = true;
				
				if (playlist != null)
				{
					if (servicePlaylist.hasSameOrder(playlist))
						createShuffle = false;
				}
				
				if (createShuffle)
					servicePlaylist.shuffle();
			}
		}
		
		updateShuffleIndicator(shuffleMode);

	    SharedPreferences prefs = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
			    editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
			    editor.commit();
			}
		}
	
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}
	 /**
	  * Get the current repeat mode for the active playlist
	  */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		
	    SharedPreferences prefs = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if (prefs != null) {
		    // The stored name defaults to OFF; Enum.valueOf throws IllegalArgumentException for a
		    // name that is not a RepeatMode constant.
		    repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		
		// The fallback to the playlist, then the service, then OFF runs only when no preferences
		// object was returned.
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.getRepeatMode();
			}
			else if (playerService != null) {
				repeatMode = playerService.getRepeatMode();
			}
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}
	/**
	  * Get the current playlist mode for the active playlist
	  */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		
	    SharedPreferences prefs = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if (prefs != null) {
			// The same rule applies here: the stored name must be a ShuffleMode constant, and the
			// fallback runs only without preferences. The default is SEQUENTIAL.
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.getShuffleMode();
			}
			else if (playerService != null) {
				shuffleMode = playerService.getShuffleMode();
			}
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
	/**
	 *  Save current list position so it can be restored
	 */
	private void saveListPosition()
	{
	    // Stores the first visible row and the top pixel offset of its view, 0 for an empty list;
	    // for example row 12 scrolled 30 px up stores listIndex 12 and listTop -30.
	    int listIndex = getListView().getFirstVisiblePosition();

	    View v = this.getListView().getChildAt(0);
	    int listTop = (v == null) ? 0 : v.getTop();

    	final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    	if (prefs != null)
    	{
		    final SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null)
		    {
	        	editor.putInt("listIndex", listIndex);
	        	editor.putInt("listTop", listTop);
	        	
		        // With a playlist, its player state name and current index are stored next to the
		        // scroll position.
		        if (playlist != null)
		        {
			        editor.putString("playerState", playlist.getPlayerState().name());
		        	editor.putInt("currentTrack", playlist.getCurrentIndex());
		        }

	        	editor.commit();
		    }
		}
	}
	/**
	 *  Create action bar options menu
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{	
        MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// With sharing on, the share item's provider gets the history file and a share intent
		// describing the current track; otherwise the share item is removed from the menu.
		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);

			if (item != null)
			{
				ShareActionProvider shareActionProvider = (ShareActionProvider)item.getActionProvider();
				
				if (shareActionProvider != null)
				{
					shareActionProvider.setHistoryFileName(share_history_file);
					shareActionProvider.setShareIntent(createShareIntent());
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		inflater.inflate(R.menu.default_options_menu, menu);

		// The refresh item is kept only when a refresh action is needed; its reference lets
		// showRefreshProgress put a spinner on it, and a spinner asked for before the menu existed
		// is shown now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (refreshProgressPending)
				showRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);			
		}

		return super.onCreateOptionsMenu(menu);
	}
	/**
	  * Prepare action bar overflow menus for display
	  */
	public boolean onPrepareOptionsMenu(Menu menu)
	{	
		// Set state of shuffle options menu

		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleItem != null)
		{
			SubMenu shuffleMenu = shuffleItem.getSubMenu();

			if (shuffleMenu != null)
			{
				// The shuffle submenu check follows the stored mode: SEQUENTIAL checks 'off', any
				// other mode checks 'on'.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int menuItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;

				MenuItem m = shuffleMenu.findItem(menuItemId);
				if (m != null)
					m.setChecked(true);
			}
		}

		// Set state of repeat options menu
		
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

		if (repeatItem != null)
		{
			SubMenu repeatMenu = repeatItem.getSubMenu();

			if (repeatMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();

				int menuItemId = R.id.repeat_mode_off;
				// Each repeat mode maps to its submenu item, and an unexpected mode falls back to
				// the 'off' item.
				switch (repeatMode)
				{
					case OFF:
						menuItemId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;

					default:
						menuItemId = R.id.repeat_mode_off;
						break;
				}

				MenuItem m = repeatMenu.findItem(menuItemId);
				if (m != null)
					m.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Handle actionbar/overflow item selection
	 */
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = true;

		switch (menuItem.getItemId()) {
		case R.id.stop:
			if (playerService != null)
				startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
			break;

		case R.id.refresh:
		{
			// The scroll position is saved before expanding, so refreshListAdapter can restore it
			// when the expanded list arrives.
			saveListPosition();
			expandPlaylist();
		}
		break;

		case R.id.share:
			startActivity(createShareIntent());
			break;

		// The shuffle items are applied here but reported unhandled, so ActionBarHelper and then
		// the superclass also receive the event.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		// The repeat choices need a local playlist; without one the item is passed on unhandled.
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			else
			{
				handled = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			else
			{
				handled = false;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			else
			{
				handled = false;
			}
			break;

		case R.id.goto_current_track:
			// Scrolls only when the service plays this playlist and its current index is valid;
			// otherwise a toast says there is no current track.
			if (isPlayingThisPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex()))
			{
				getListView().setSelection(playlist.getCurrentIndex());
			}
			else
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		default:
			handled = false;
			break;
		}

		// Unhandled items go to ActionBarHelper first and reach the superclass only if the helper
		// declines them.
		if (!handled)
		{
			if (!ActionBarHelper.handleOptionsItem(this, menuItem))
				return super.onOptionsItemSelected(menuItem);
			else
				return true;
		} else {
			return true;
		}
	}
	/**
	 *  Return true if music is still streaming from the current playlist
	 */
	private boolean isPlayingThisPlaylist() {
		// Used throughout to decide whether service state belongs to this screen; false while the
		// service is unbound or holds another playlist.
		return (playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist()));
	}
	/**
	 * Create context menu for items in playlist listview
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// The group id picks the action in onContextItemSelected (1 ringtone, 2 notification, 3
		// alarm, 4 share, 6 info) and the item id carries the row position, which that method
		// turns back into a playlist index.
		int trackIndex = playlistOffset + adapterMenuInfo.position;
		
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.getTitle());
				menu.add(6, adapterMenuInfo.position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			// The ringtone entry is offered only on a device with telephony, or when no
			// TelephonyManager is available.
			if (ringtoneEnabled && isPhoneAvailable())
				menu.add(1, adapterMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
			
			if (notificationEnabled)
				menu.add(2, adapterMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
			
			if (alarmEnabled)
				menu.add(3, adapterMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);

			if (shareEnabled)
				menu.add(4, adapterMenuInfo.position, 0, R.string.audio_context_menu_share);
		}
	}
	/**
	 * Handle click on context menu item
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = true;

		// The item id holds the row position; adding playlistOffset gives the playlist index, and
		// an id of -1 is left to the superclass.
		int index = item.getItemId();
		if (index != -1) {
			index += playlistOffset;

			switch (item.getGroupId()) {

			case 1: // Set track as ringtone
				if (ringtoneEnabled)
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2: // Set track as notification sound
				if (notificationEnabled)
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3: // Set track as alarm sound
				if (alarmEnabled)
					setRingtone(index, RingtoneManager.TYPE_ALARM);
				break;

			case 4: // Share audio
				if (shareEnabled)
				{
					Intent intent = null;
					
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null)
						{
							// The shared text is built from the selected item's title, artist,
							// album, year and link and sent as a plain-text ACTION_SEND.
							String nowPlayingText = buildNowPlayingText(audioItem);
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeIndex));
							}

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
						} 
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					
					if (intent != null)
						startActivity(intent);
				}
				break;

			case 6: // Show track info
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					
					if (audioItem != null)
					{
						// The item is parked in pendingTrackItem; showDialog then leads to
						// onPrepareDialog, which starts the lookup for it.
						pendingTrackItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			} 
			break;
			
			case 11: // Download and play audio
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null)
					{
						// Only cacheable items that are not live streams are downloaded, with
						// saveToStorage false and autoPlay true; without a connected cache service
						// the same request goes out as a DOWNLOAD intent to AudioCacheService.
						if (audioItem.isCacheable())
						{
							if (!audioItem.getSource().isLiveStream())
							{
								String audioUri = audioItem.getUri();
								boolean saveToStorage = false;
								boolean autoPlay = true;
							
								if (cacheService != null)
									cacheService.download(audioUri, saveToStorage, autoPlay);
								else
								{
									Intent intent = new Intent("com.velteno.mantraallgod.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.velteno.mantraallgod.extra.FROM_URI", audioUri);
									intent.putExtra("com.velteno.mantraallgod.extra.AUTOPLAY", autoPlay);
									startService(intent);
								}
							}
						}
					}
				}
			}
			break;
			
			// Same path as the download-and-play case, but autoPlay is false.
			case 12: // Cache audio
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null)
					{
						if (audioItem.isCacheable())
						{
							if (!audioItem.getSource().isLiveStream())
							{
								String audioUri = audioItem.getUri();
								boolean saveToStorage = false;
								boolean autoPlay = false;
							
								if (cacheService != null)
									cacheService.download(audioUri, saveToStorage, autoPlay);
								else
								{
									Intent intent = new Intent("com.velteno.mantraallgod.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.velteno.mantraallgod.extra.FROM_URI", audioUri);
									intent.putExtra("com.velteno.mantraallgod.extra.AUTOPLAY", autoPlay);
									startService(intent);
								}
							}
						}
					}
				}
			}
			break;
			
			case 13: // Cancel downloading audio
			{
				// Cancelling needs both a playlist and a connected cache service; without either,
				// nothing happens.
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null)
						cacheService.cancelDownload(audioItem.getUri());
				}
			}
			break;
			
			case 14: // Play audio
				// Playing and streaming a track both go through playTrackAt with the playlist
				// index.
				playTrackAt(index);
				break;
				
			case 15: // Stream track
				playTrackAt(index);
				break;
				
			case 16: // Pause track
				// Pause and stop act only when the service plays this playlist and the chosen
				// index is its current track.
				if (playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					playerService.syncPlaylist();
					playerService.setAutoPlay(false);
					
					startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
				}
				break;
				
			case 17: // Stop track
				if (playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					playerService.syncPlaylist();
					playerService.setAutoPlay(false);
					
					startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
				}
				break;
				
			case 18: // Rewind track to the start
			{
				// For the playing track of this list the service seeks to 0; in either branch a
				// connected cache service has the track's stored progress set to 0, and the list
				// redraws if anything changed.
				if (playerService != null && playlist != null)
				{
					boolean refresh = false;

					if (playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						playerService.syncPlaylist();
						playerService.setAutoPlay(false);
						
						playerService.seekTo(0);
						
						if (cacheService != null)
							cacheService.setProgress(playlist.getTrackUri(index), 0);
						refresh = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getTrackUri(index), 0);
						refresh = true;
					}
					
					if (refresh)
					{
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
			break;
			
			case 19: // Delete audio from cache
			{
				// Deletes through a connected cache service, or otherwise through a DELETE intent
				// to AudioCacheService.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null)
					{
						if (cacheService != null)
							cacheService.deleteCached(audioItem.getUri());
						else
						{
							Intent intent = new Intent("com.velteno.mantraallgod.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.velteno.mantraallgod.extra.FROM_URI", audioItem.getUri());
							startService(intent);
						}
					}
				}
			}
			break;
			
			default:
				handled = super.onContextItemSelected(item);
				break;
			}
		} 
		else
			handled = super.onContextItemSelected(item);

		return handled;
	}
	/**
	 * Create dialog windows as requested
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		switch (id) {
		case 0:
			dialog = DialogFactory.create(this);
			break;

		case DIALOG_TRACK_INFO: // 單曲訊息
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) 
						{
							// OK and cancel both clear showingTrackInfo, so a later rotation does
							// not reopen the dialog.
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() { 
						public void onCancel(DialogInterface dialog) 
						{
							showingTrackInfo = false;
						}
					}).create();
			break;

		case DIALOG_GETTING_TRACK_INFO: // 正在取得單曲訊息
		{
			// An indeterminate spinner shown while the info task runs; cancelling it stops the
			// task and removes the dialog, so the next request builds and prepares it afresh.
			ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
			gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
			gettingTrackInfoDialog.setIndeterminate(true);
			gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			dialog = gettingTrackInfoDialog;
		}
		break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}
	/**
	 * Prepare dialog contents before they are shown
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// Each time the info dialog is shown, the title falls back to track_has_no_title, and
			// each optional row's heading, divider and text are shown together when its field has
			// text or set GONE otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleView.setText(trackInfoTitle);
					else
						titleView.setText(getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistView != null)
						artistView.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumView != null)
						albumView.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearView != null)
						yearView.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastView != null)
						shoutcastView.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						// The saved scroll offset is applied in a post so it runs after the new
						// text has been laid out.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionView != null)
						descriptionView.setVisibility(View.GONE);
				}
			}
		} 
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// The getting-info dialog is prepared on every show, so this is where a lookup starts,
			// always for pendingTrackItem; with none, only the list is redrawn.
			final AudioItem audioItem = pendingTrackItem;
			
			if (audioItem != null)
			{
				// Live streams use MetadataFetcher; other items use AssetTrackInfoLoader for
				// packaged assets and StreamInfoTask otherwise. All three report through the same
				// listener shape.
				if (audioItem.getSource().isLiveStream())  // 是否為直播
				{
					pendingTrackItem = audioItem;
				
					final ListView listView = this.getListView();
					
					MetadataFetcher.DownloaderListener listener = new MetadataFetcher.DownloaderListener() 
					{
						public void onDownloaderTaskComplete(Object result)
						{
							// trackInfoFields turns the raw task result into the six dialog fields
							// in a fixed order.
							String[] fields = trackInfoFields(audioItem, result);
							onInfoLoaded(fields[0], fields[1], fields[2], fields[3], fields[4], fields[5]);
						}
						
						public void onInfoLoaded(String title, String album, String artist, String year,
								String shoutcast, String description)
						{
							// The spinner is removed rather than dismissed, so its next show runs
							// onCreateDialog and onPrepareDialog again and starts a new lookup.
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							
							// The result is shown only if this item is still the pending one; a
							// cancelled or replaced request is dropped. Either way the pending
							// item and task are cleared.
							if (pendingTrackItem == audioItem)
							{
								trackInfoTitle = title;
								trackInfoAlbum = album;
								trackInfoArtist = artist;
								trackInfoYear = year;
								trackInfoShoutcast = shoutcast;
								trackInfoDescription = description;
								showingTrackInfo = true;
								showDialog(DIALOG_TRACK_INFO);
							}
							pendingTrackItem = null;
							trackInfoTask = null;
							if (handler != null)
							{
								// Clearing focus and invalidating the views redraws every visible
								// row; the work is posted to the UI handler.
								handler.post(new Runnable()
								{
									public final void run()
									{
										listView.clearFocus();
										listView.invalidateViews();
									}
								});
							}
						}
					};
					
					InfoTask task = new MetadataFetcher(listener);
					trackInfoTask = task;
					task.execute(new String[] { audioItem.getUri() });
				}
				else
				{
					pendingTrackItem = audioItem;
					final ListView listView = this.getListView();
					
					MetadataFetcher.DownloaderListener listener = new MetadataFetcher.DownloaderListener()
					{
						public void onDownloaderTaskComplete(Object result)
						{
							String[] fields = trackInfoFields(audioItem, result);
							onInfoLoaded(fields[0], fields[1], fields[2], fields[3], fields[4], fields[5]);
						}
						
						public void onInfoLoaded(String title, String album, String artist, String year,
							String shoutcast, String description)
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							
							if (pendingTrackItem == audioItem)
							{
								trackInfoTitle = title;
								trackInfoAlbum = album;
								trackInfoArtist = artist;
								trackInfoYear = year;
								trackInfoShoutcast = shoutcast;
								trackInfoDescription = description;
								showingTrackInfo = true;
								showDialog(DIALOG_TRACK_INFO);
							}
							pendingTrackItem = null;
							trackInfoTask = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									public final void run()
									{
										listView.clearFocus();
										listView.invalidateViews();
									}
								});
							}
						}
					};
					
					// For an asset, the file name is prefixed with the playlist folder when one is
					// set: folder "audio" and "track.mp3" open "audio/track.mp3".
					if (audioItem.isAsset())
					{
						AssetTrackInfoLoader task = new AssetTrackInfoLoader(listener);
						trackInfoTask = task;
						try
						{
							String audioUri = audioItem.getUri();
			       			String path = playlist.getFolder();
			       			if (path != null && !"".equals(path))
			       				audioUri = path + "/" + audioUri;
			       			task.execute(new AssetFileDescriptor[] { getAssets().openFd(audioUri) });
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the task and pending item are dropped
							// and the spinner is removed through the handler.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									public final void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO); // once it shows
									 listView.clearFocus();
									 listView.invalidateViews();
									}
								});
							}
						}
					}
					else
					{
						InfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { audioItem.getUri() });
					}
				}
			}
			else
			{
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						public final void run()
						{
							getListView().clearFocus();
							getListView().invalidateViews();
						}
					});
				}
			}
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * The track-info dialog's fields (title, album, artist, year, shoutcast, description) from a
	 * track-info task's result: a StreamMetadata for a live stream, a TrackInfo for a file, or null.
	 */
	private String[] trackInfoFields(AudioItem item, Object result)
	{
		// For a live stream with metadata, the song title is added after a blank line and the
		// shoutcast text lists status, listeners and bitrate, one per line; the empty metadata
		// object is matched by identity and skipped. A TrackInfo supplies album, artist and year;
		// the description always comes from the item.
		String title = item.getTitle(), shoutcast = "";
		TrackInfo info = result instanceof TrackInfo ? (TrackInfo) result : null;
		if (result instanceof StreamMetadata && result != StreamMetadata.empty())
		{
			StreamMetadata metadata = (StreamMetadata) result;
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0)
				title += lineSeparator + lineSeparator + metadata.getSongTitle();
			// A stream status of 0 reads as offline; any other value reads as online.
			shoutcast = getString(metadata.getStreamStatus() != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
				+ lineSeparator + getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners())
				+ lineSeparator + getString(R.string.metadata_peak_listeners, metadata.getPeakListeners())
				+ lineSeparator + getString(R.string.metadata_max_listeners, metadata.getMaxListeners())
				+ lineSeparator + getString(R.string.metadata_bitrate, metadata.getBitrate());
		}
		return new String[] { title, info == null ? null : info.getAlbum(), info == null ? null : info.getArtist(),
			info == null ? null : info.getYear(), shoutcast, item.getDescription() };
	}
	private String buildNowPlayingText(AudioItem selectedItem) {
		// Builds 'title (artist, album, year)' from the parts that have text; for example title T,
		// no artist, album A and year Y gives 'T (A, Y)', and only an artist X gives 'T (X)'.
		String nowPlayingText = "";

		if (selectedItem != null) {
			String title = selectedItem.getTitle();
			if (title != null && title.length() > 0) {
				nowPlayingText = title;

				// If available, add track year, artist and album in brackets
				String artist = selectedItem.getArtist();
				String album = selectedItem.getAlbum();
				String year = selectedItem.getYear();

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingText += " (";

					if (hasArtist) {
						nowPlayingText += artist;
						if (hasAlbum)
							nowPlayingText += ", " + album;
						if (hasYear)
							nowPlayingText += ", " + year;
					} else if (hasAlbum) {
						nowPlayingText += album;
						if (hasYear)
							nowPlayingText += ", " + year;
					} else if (hasYear) {
						nowPlayingText += year;
					}

					nowPlayingText += ")";
				}

				// Append the track URI when the item provides a link
				if (selectedItem.hasLink())
				{
					if (nowPlayingText.length() > 0)
						nowPlayingText += " ";
					nowPlayingText += selectedItem.getUri();
				}
			} else {
				// Without a title the URI is used; with neither, the text stays empty.
				String path = selectedItem.getUri();
				if (path != null && path.length() > 0) {

					nowPlayingText = selectedItem.getUri();
				}
			}
		}

		// Whatever was built, including an empty string, is wrapped in the listening_to format
		// string.
		return getString(R.string.listening_to, nowPlayingText);
	}
	/**
	 * Handler for UI button click
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null) 
		{
			int id = v.getId();
			
			if (id == R.id.play)
			{
				if (playerService != null)
				{
					// Play hands the local playlist to the service and plays its current index, or
					// 0 without a playlist, through a play intent with player type 0.
					playerService.setPlaylist(playlist);
					playerService.syncPlaylist();
					
					Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
					
					intent.putExtra("com.velteno.mantraallgod.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.velteno.mantraallgod.extra.PLAYER_TYPE", 0);

					startService(intent);
				}
			}
			else if (id == R.id.pause)
			{
				if (playerService != null)
					startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
			}
			else if (id == R.id.stop)
			{
				if (playerService != null)
					startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
			}
			else if (id == R.id.prev)
			{
				// When the service plays this playlist, previous and next go to the service;
				// otherwise only the local current index moves and the list redraws to show it.
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(playerService.getPreviousAction(), null, this, playerService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();

					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} 
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(playerService.getNextAction(), null, this, playerService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceMode.MANUAL);

					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} 
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle_box)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The indicator tap toggles between SEQUENTIAL and SHUFFLE and shows a toast
				// naming the new state.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} 
				else 
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat_box)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
				// the new mode.
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
		}
	}
	/**
	 * Hand a newly received playlist to the player service, keeping the current track
	 * when the service is already playing the same playlist
	 */
	private void updateServicePlaylist(Playlist newPlaylist)
	{
		if (playerService != null && newPlaylist != null)
		{
			Playlist serviceList = playerService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.prepareComparison();
				
				// When the service's list differs in content from the local one, the new list is
				// passed on only if it is the same playlist, and the service's current track is
				// then looked up in it.
				if (!serviceList.hasSameContent(playlist))
				{
					if (!serviceList.isSamePlaylist(newPlaylist))
						return;
					
					int currentTrack = serviceList.getCurrentIndex();
					
					// The stored index is kept if it still points at the playing item; otherwise
					// the item is searched for, first as an item, then by URI. For example, index
					// 4 holding a different item and the playing item found at 6 gives 6.
					if (currentTrack == -1 || !AudioItem.isSame(serviceList.getItem(currentTrack), playerService.getCurrentItem()))
					{
						AudioItem currentItem = playerService.getCurrentItem();
						if (currentItem != null)
						{
							currentTrack = newPlaylist.indexOf(currentItem);
							if (currentTrack == -1)
								currentTrack = newPlaylist.indexOfUri(currentItem.getUri());
						}
						else
							currentTrack = -1;
					}
					
					// An index of -1 or outside the new list leaves the new list's current index
					// as it was.
					if (newPlaylist.isValidIndex(currentTrack))
						newPlaylist.setCurrentIndex(currentTrack);
				}
				// The new list takes over the service's playback state before it is installed.
				newPlaylist.setPlayerState(playerService.getState());
			}
			// When the service had no playlist, the new list is installed without any matching.
			playerService.setPlaylist(newPlaylist);
			playerService.syncPlaylist();
		}
	}
	/**
	 * Receiver client for AudioService broadcasts
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Handle broadcast intents
		 */
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction(); 
			// Broadcasts are ignored unless the service plays this screen's playlist, so another
			// screen's playback does not move these controls.
			if (isPlayingThisPlaylist())
			{
				// Perform action based on current state
				if ("com.velteno.mantraallgod.broadcast.STATE_CHANGED".equals(action))
				{
					String state = intent.getStringExtra("com.velteno.mantraallgod.extra.STATE");
					@SuppressWarnings("unused")
					int playerType = intent.getIntExtra("com.velteno.mantraallgod.extra.PLAYER_TYPE", 0);
					
					// The STATE extra must name an AudioService.PlaybackState constant. valueOf throws on
					// any other string.
					switch (AudioService.PlaybackState.valueOf(state))
					{
						// Preparing shows the pause button, stops the blinking, and resets the bar
						// and time to zero while the new title is shown.
						case Preparing:
							if (playerService != null)
								setTrackTitle(playerService.getNowPlayingText());
							
							updatePlayPauseButtons(true);
				
							if (blinker != null && currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
				
							if (seekBar != null)
								seekBar.setProgress(0);
							
							setCurrentTime("0:00");
							break;
		
						case Stopped:
							// seekBar may have been cleared in onStop, so it is looked up again
							// before being reset.
							if (seekBar == null)
								seekBar = (SeekBar) findViewById(R.id.seekbar);
					
							if (seekBar != null)
								seekBar.setProgress(0);
							
							setCurrentTime("0:00");
						
							updatePlayPauseButtons(false);
							
							if (blinker != null && currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							
							// A stopped player blanks the title unless it already shows the
							// no_track text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							
							break;
		
						case Playing:
							setupSeekBar();
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
		
						// Paused swaps back to the play button and starts the blinking current
						// time.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null)
								blinker.start();
							break;

						default:
							break;
					}
				
					// The list redraws after every state change so the rows can reflect the new
					// state.
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.velteno.mantraallgod.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// The SEEK_POSITION extra, 0 if absent, moves the bar and is formatted by
						// TimeFormatter for the label; without a seek bar it is ignored.
						int position = intent.getIntExtra("com.velteno.mantraallgod.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				}
				else if ("com.velteno.mantraallgod.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String newText = intent.getStringExtra("com.velteno.mantraallgod.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track; non-empty text while the service is stopped is
					// blanked unless the title already shows no_track.
					if (newText == null || newText.length() == 0)
					{
						newText = getString(R.string.no_track);
					}
					else
					{
						if (playerService != null && playerService.getState() == AudioService.PlaybackState.Stopped)
						{
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								newText = "";
							}
						}
					}
						
					setTrackTitle(newText);					
					supportInvalidateOptionsMenu(); // the share button then shares the new text
				}
				else if (!"com.velteno.mantraallgod.broadcast.TRACK_CHANGED".equals(action)
						&& "com.velteno.mantraallgod.broadcast.ERROR".equals(action))
				{
					// An error replaces the title with its message when the broadcast carries one.
					String errorMessage = intent.getStringExtra("com.velteno.mantraallgod.extra.ERROR_MESSAGE");
				
					if (errorMessage != null)
						setTrackTitle(errorMessage);
				}
			}
		}
	}
	/**
	 * Receiver client for SetRingtoneService broadcasts
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Handle broadcast intents
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	/**
	 * Receives broadcasts intents from cache service
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent) {
		}
	}
	/**
	 * Receives broadcast intents from the playlist manager service
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			// isThisPlaylist starts true and turns false when the service is absent or holds a
			// different list; a service with no playlist still counts. It decides whether the
			// received list is pushed to the service again below.
			boolean isThisPlaylist = true;
			
			String action = intent.getAction();
			if ("com.velteno.mantraallgod.Audio69675.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				if (playerService == null
						|| (playerService.getPlaylist() != null && !playerService.getPlaylist().isSamePlaylist(playlist)))
					isThisPlaylist = false;
				
				// The modes are read before the swap so the received list takes the stored choices
				// rather than those it was saved with.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
	
		        Playlist receivedPlaylist = Audio69675_PlaylistManager.getCurrentPlaylist();
	
	            if (receivedPlaylist != null)
	            {
	            	// The manager's current playlist becomes this screen's playlist; the service,
	            	// the adapter and the indicators then follow it.
	            	playlist = receivedPlaylist;
	        		playlist.setRepeatMode(repeatMode);
	        		playlist.setShuffleMode(shuffleMode);

	        		updateServicePlaylist(playlist);
	        		refreshListAdapter(getListView());
	        		updateShuffleIndicator(getShuffleMode());
	        		updateRepeatIndicator(getRepeatMode());
	        		
	        		// A freshly loaded list is handed back to the manager for saving right away.
	        		savePlaylist();

	        		if (isThisPlaylist)
	        		{
	        			playerService.setPlaylist(playlist);
	        			playerService.syncPlaylist();
	        		}
		
	        		setupSeekBar();
	        		
	        		// If this list is the one the service holds and it is paused, the current time
	        		// blinks again.
	        		if (playerService != null && isPlayingThisPlaylist())
	        		{
	        			if (playerService.getState() == AudioService.PlaybackState.Paused)
	        			{
	        				if (blinker != null)
	        					blinker.start();
	        			}
	        		}
	            }
			}
			else if ("com.velteno.mantraallgod.Audio69675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();  // If playlist.json can't be loaded, expand playlist
			}
			else if ("com.velteno.mantraallgod.Audio69675.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if (playerService == null
						|| (playerService.getPlaylist() != null && !playerService.getPlaylist().isSamePlaylist(playlist)))
					isThisPlaylist = false;
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
	
		        Playlist receivedPlaylist = Audio69675_PlaylistManager.getCurrentPlaylist();
	
	            if (receivedPlaylist != null)
	            {
	            	playlist = receivedPlaylist;
	        		playlist.setRepeatMode(repeatMode);
	        		playlist.setShuffleMode(shuffleMode);

	        		updateServicePlaylist(playlist);
	        		refreshListAdapter(getListView());
	        		updateShuffleIndicator(getShuffleMode());
	        		updateRepeatIndicator(getRepeatMode());
	
	        		if (isThisPlaylist)
	        		{
	        			playerService.setPlaylist(playlist);
	        			playerService.syncPlaylist();
	        		}
	            }
	            
	            // The spinner is hidden whether or not a playlist came back.
	            hideRefreshProgress();
			}
			else if (!"com.velteno.mantraallgod.Audio69675.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.velteno.mantraallgod.Audio69675.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Errors carry a PlaylistStatus name; only ERROR_EXPANDING hides the spinner, and
				// valueOf throws for a name that is not a constant.
				String status = intent.getStringExtra("com.velteno.mantraallgod.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					switch (PlaylistStatus.valueOf(status))
					{
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
							
						default:
							break;
					}
				}
			}
		}
	}
	/**
	 *  Show the progress indicator on the refresh action
	 */
	private void showRefreshProgress()
	{
		// Before the options menu exists, the request is kept in refreshProgressPending and
		// carried out by onCreateOptionsMenu; the flag also survives rotation through the bundle.
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshProgressPending = false;
		}
		else
			refreshProgressPending = true;
	}
	/**
	 *  Hide the progress indicator on the refresh action
	 */
	private void hideRefreshProgress()
	{
		// The pending flag is cleared even when there is no menu item, so a later menu does not
		// show a stale spinner.
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);
		refreshProgressPending = false;
	}
	/**
	 * Set up the media seekbar for the current track
	 */
	private void setupSeekBar()
	{
		// The bar is looked up afresh on each call because onStop clears the field; it is enabled
		// only while the service plays this playlist.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (playerService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);

				if (playerService.hasCurrentTrack())
				{
					// The bar's maximum is the track duration, so positions and durations share
					// units and progress maps directly onto time.
					seekBar.setMax(playerService.getDuration());
					
					if (trackTitleView == null)
						setTrackTitle(playerService.getNowPlayingText());
					
					int trackPosition = playerService.getPosition();
					// A position or duration of -1 is shown as 0:00; otherwise TimeFormatter
					// formats the value.
					if (trackPosition != -1)
					{
						seekBar.setProgress(trackPosition);
						setCurrentTime(TimeFormatter.format(trackPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
	
					int trackDuration = playerService.getDuration();
					if (trackDuration != -1)
						setTotalTime(TimeFormatter.format(trackDuration));
					else
						setTotalTime("0:00");
					
					// Start seekbar updater
					if (playerService.isPlaying())
						seekBar.postDelayed(seekUpdater, 1000);
				}
				else
					seekBar.setProgress(0);
	
				// A new listener replaces any earlier one on each call; only moves made by the
				// user seek the service, and the time label follows the thumb.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
						
					}
					
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
						
					}
					
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && (playerService != null))
						{
							if (isPlayingThisPlaylist())
								playerService.seekTo(progress);

							setCurrentTime(TimeFormatter.format(progress));
					
						}
					}
				});
		
				// The play and pause buttons are synced to the service's state at the end of each
				// setup.
				updatePlayPauseButtons(playerService.isPlaying());
			}
			else
				seekBar.setEnabled(false);
		}
	}
	/**
	 * Thread for updating seekbar position
	 */
	private Runnable seekUpdater = new Runnable()
	{
		// Runs on the UI thread through the seek bar's postDelayed and reposts itself every 1000
		// ms while the service plays; it stops once playback stops or seekBar has been cleared.
		public void run()
		{

			if (playerService != null)
			{
				if (seekBar != null) {
					int position = playerService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						// A position of -1 is passed to the bar, which clamps progress at 0, and
						// the label shows 0:00.
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					
					if (playerService.isPlaying())
						seekBar.postDelayed(seekUpdater, 1000);  // Check again in 1 second
				}
			}
		}
	};
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		// Asks the manager to load the saved JSON playlist if it is no older than
		// maxAgeMilliseconds; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
		// the latter starts an expansion.
		Intent intent = new Intent("com.velteno.mantraallgod.Audio69675.PlaylistManager.action.LOAD", null, this, Audio69675_PlaylistManager.class);
		intent.putExtra("com.velteno.mantraallgod.PlaylistManager.extra.FILENAME", "Audio69675_playlist.json");
		intent.putExtra("com.velteno.mantraallgod.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}
	private void savePlaylist()
	{
		// The playlist travels through the manager's static current playlist, not through the
		// intent; the same slot carries lists back in the loaded and expanded broadcasts.
		Intent intent = new Intent("com.velteno.mantraallgod.Audio69675.PlaylistManager.action.SAVE", null, this, Audio69675_PlaylistManager.class);
		intent.putExtra("com.velteno.mantraallgod.PlaylistManager.extra.FILENAME", "Audio69675_playlist.json");
		Audio69675_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// A playing state counts only when the service plays this playlist; otherwise the play
		// button is shown and pause hidden.
		if (isPlaying && isPlayingThisPlaylist())
			isPlaying = true;
		else
			isPlaying = false;
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	/**
	 * Set shuffle indicator to appropriate state
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			// Any mode other than SHUFFLE shows the off icon.
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
	
				case SHUFFLE:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
	
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}
	/**
	 * Set repeat indicator to appropriate state
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null)
		{
			// Each repeat mode gets its own icon; an unexpected mode shows the off icon.
			switch (repeatMode)
			{
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;

				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;

				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}
	/**
	 * Show a toast message
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// One Toast is created lazily and reused, so a new message replaces the text of the
			// one on screen rather than queuing another.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}
	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}
	private void setTrackTitle(String statusString)
	{
		// statusText keeps the last text even without a view; it is saved across rotation and
		// compared with no_track by the service receiver.
		statusText = statusString;
		
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(statusString);
	}
	// 裝置是否具有電話功能
	private boolean isPhoneAvailable()
    {
		// True when no TelephonyManager is returned, otherwise whenever the phone type is anything
		// but PHONE_TYPE_NONE.
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	private void setRingtone(int index, int type)
	{
		// External storage must be mounted; SetRingtoneService then gets the item, the playlist
		// folder and the RingtoneManager type and does the work, reporting through broadcasts.
		String sdCardStatus = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(sdCardStatus))
		{
			if (playlist != null)
			{
				AudioItem selectedItem = null;
				
				if (playlist.isValidIndex(index))
					selectedItem = playlist.getItem(index);

				if (selectedItem != null)
				{
					// A live stream can't be used as a ringtone
					if (selectedItem.getSource().isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
			
					// Only the ringtone type needs telephony; notification and alarm sounds can
					// still be set without it.
					if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					
					final Intent intent = new Intent(this, SetRingtoneService.class);
				
					intent.putExtra("com.velteno.mantraallgod.SetRingtoneService.AUDIO_ITEM", selectedItem);
					intent.putExtra("com.velteno.mantraallgod.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
					intent.putExtra("com.velteno.mantraallgod.SetRingtoneService.RINGTONE_TYPE", type);
					
					startService(intent);
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

		}
		else
			Toast.makeText(this, 
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), 
				Toast.LENGTH_LONG).show();
	}
	private String getRingtoneTypeName(int type)
	{
		String typeName;
		
		// Only the three RingtoneManager types used in this class are accepted; any other value
		// throws IllegalArgumentException.
		switch (type)
		{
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return typeName;
	}
	// 分享到其他應用程式
	private Intent createShareIntent() {
		// Prefers the service's current track: its now-playing text unless empty or no_track, plus
		// the URI for a linked item. Otherwise the local playlist's current item is described, and
		// empty text falls back to the app name in listening_to.
		String nowPlayingText = "";

		if (playerService != null && playerService.hasCurrentTrack()) {
			String trackTitle = playerService.getNowPlayingText();
			if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
				nowPlayingText = getString(R.string.listening_to, trackTitle);
			}

			AudioItem currentItem = playerService.getCurrentItem();
			if (currentItem != null && currentItem.hasLink())
			{
				if (nowPlayingText.length() > 0)
					nowPlayingText += " ";
				nowPlayingText += currentItem.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			// This branch runs only when the service has no current track and the local playlist
			// has a current index other than -1.
			AudioItem currentItem = playlist.getCurrentItem();
			nowPlayingText = buildNowPlayingText(currentItem);
		}

		if (nowPlayingText.length() == 0) {
			nowPlayingText = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeIndex));
		}

		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
		return intent;
	}
	/**
	 * Background task that updates the cache state of the tracks in the listview
	 */
	final class CacheRefreshTask extends AsyncTask
	{
		/**
		 * The activity whose playlist and services the task reads from its background thread.
		 */
		Audio69675 activity;
		
		/**
		 * Walks the playlist, stopping early when cancelled, and brings the cache service's
		 * records in line with the files and the player; it returns whether any record changed.
		 */
		protected final Object doInBackground(Object[] args)
		{
			boolean updated = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// Both cache preferences are read once per run and apply to every item.
				boolean keepExistingFiles = CachePreferences.keepExistingFiles();
				boolean autoDownload = CachePreferences.autoDownloadQueued();

				if (activity.playerService != null) {
					AudioItem playingItem = null;
					// When the service plays another list, its current item is not used; an empty
					// AudioItem is compared with each entry instead.
					boolean isThisPlaylist = activity.playlist.isSamePlaylist(activity.playerService.getPlaylist());
					if (isThisPlaylist)
						playingItem = activity.playerService.getCurrentItem();
					else
						playingItem = AudioItem.createEmpty();
					
					int cacheCount = activity.playlist.size();
					for (int i = 0; i < cacheCount; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem listItem = activity.playlist.getItem(i);
						if (listItem != null) {
							String listUri = listItem.getUri();
							boolean isCurrentItem = listItem.matches(playingItem);
							if (activity.cacheService.contains(listUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(listUri);
								// An entry marked cached is unmarked unless keepExistingFiles is
								// set and its file exists; with keepExistingFiles false it is
								// unmarked even when the file is present.
								if (cacheItem.isCached()) {
									boolean fileExists = false;
									if (activity.cacheService != null && listUri != null && listUri.length() > 0
											&& new File(activity.cacheService.getPath(listUri)).exists())
										fileExists = true;
									if (!(keepExistingFiles && fileExists)) {
										activity.cacheService.setCached(listUri, false);
										updated = true;
									}
								}

								CacheItem.Status state = cacheItem.getState();
								// Queued entries are downloaded without autoplay when autoDownload
								// is on, if cacheable and not live; a PLAYING or STREAMING mark on
								// any item other than this list's current one is reset to STOPPED.
								if (autoDownload && state == CacheItem.Status.QUEUED) {
									if (listItem.isCacheable()) {
										if (!listItem.getSource().isLiveStream()) {
											activity.cacheService.download(listItem.getUri(), false, false);
										}
									}
								} else if (state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) {
									if (!isThisPlaylist || !isCurrentItem) {
										activity.cacheService.setStatus(listUri, CacheItem.Status.STOPPED);
										updated = true;
									}
								}
							}

							// This list's current item is then marked STREAMING, PLAYING or PAUSED
							// from the service's state; a stopped service leaves its mark as it
							// is.
							if (isThisPlaylist && isCurrentItem) {
								if (activity.playerService.isPlaying()) {
									if (activity.playerService.isStreaming()) {
										activity.cacheService.setStatus(listUri, CacheItem.Status.STREAMING);
										updated = true;
									} 
									else
									{
										activity.cacheService.setStatus(listUri, CacheItem.Status.PLAYING);
										updated = true;
									}
								} 
								else if (activity.playerService.isPaused())
								{
									activity.cacheService.setStatus(listUri, CacheItem.Status.PAUSED);
									updated = true;
								}
							}
						}
					}
				} 
				else
				{
					// Without a player service only the cached marks are checked; play states are
					// left alone.
					int cacheCount = activity.playlist.size();
					for (int i = 0; i < cacheCount; i++)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem listItem = activity.playlist.getItem(i);
						if (listItem != null)
						{
							String listUri = listItem.getUri();
							if (activity.cacheService.contains(listUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(listUri);
								if (cacheItem.isCached()) {
									boolean fileExists = false;
									if (activity.cacheService != null && listUri != null && listUri.length() > 0
											&& new File(activity.cacheService.getPath(listUri)).exists())
										fileExists = true;
									if (!(keepExistingFiles && fileExists)) {
										activity.cacheService.setCached(listUri, false);
										updated = true;
									}
								}
							}
						}
					}
				}
			}

			return Boolean.valueOf(updated);
		}
		protected final void onPostExecute(Object result)
		{
			Boolean updated = (Boolean) result;
			
			// The list redraws only after a run that changed something and was not cancelled.
			if (!isCancelled() && updated.booleanValue())
			{
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
		protected final void onCancelled()
		{

		}
	}
}
