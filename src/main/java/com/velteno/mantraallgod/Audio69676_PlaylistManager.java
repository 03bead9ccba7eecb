/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * while a cancel request is acted on at once from onStartCommand. Each step records its progress
 * through setStatus, which keeps the status in a field and also commits its name to private shared
 * preferences, so the static getStatus helpers can read it from any context. A loaded or expanded
 * playlist is kept in the static currentPlaylist, which the expand and save actions then use as
 * their input, so a load or setCurrentPlaylist must come first. Results go out as default-category
 * broadcasts, and failures are sent through broadcastError.
 */
package com.velteno.mantraallgod;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio69676_PlaylistManager extends IntentService
{
	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile; savePlaylist replaces the loader with one that wraps the playlist being
	 * saved.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by a CANCEL intent; onHandleIntent checks it after loading and before expanding.
	 */
	private volatile boolean cancelled;

	/**
	 * Shared by all instances through the static accessors; replaced here only after a successful
	 * load or expand.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status;
	

	public Audio69676_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio69676_PlaylistManager");
		
		status = PlaylistStatus.UNKNOWN;
	}

	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// While the status is SAVING the loader is left alone so a save can finish; otherwise a
		// loader that is still busy is marked cancelled.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())){
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if(expander != null && (expander.isRunning() || expander.isPending())){
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread, so a cancel reaches the loader and expander while
		// onHandleIntent is still busy on the worker thread; super still queues the intent, and
		// onHandleIntent then ignores it.
		if(intent != null){
			final String action = intent.getAction();
			
			if("com.velteno.mantraallgod.Audio69676.PlaylistManager.action.CANCEL".equals(action)){
				cancelled = true;
				
				if(loader != null){
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if(expander != null){
					expander.cancel();
				}
				
				// onDestroy follows and also cancels any expander still running or pending.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		boolean saveAfterExpanding = false;
		final Resources resources;
		
		if(intent != null){
			final String action = intent.getAction();
			
			if("com.velteno.mantraallgod.Audio69676.PlaylistManager.action.LOAD".equals(action)){
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.velteno.mantraallgod.PlaylistManager.extra.FILENAME");
				// Without this extra, a saved playlist older than one day counts as stale.
				final long maxAge = intent.getLongExtra("com.velteno.mantraallgod.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				if(filename != null && !"".equals(filename)){
					final Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Checked before the result so that a cancel is reported as CANCELLED_LOADING
					// instead of a not-loaded broadcast.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){	//Loading was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist != null){
						if(playlist != null){
							Intent bcast = new Intent();
							bcast.setAction("com.velteno.mantraallgod.Audio69676.PlaylistManager.broadcast.PLAYLIST_LOADED");
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Status stays FRESH as set by loadPlaylist.
							currentPlaylist = playlist;
							bcast.putExtra("com.velteno.mantraallgod.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(bcast);
						}
					}
					else{
						// The status extra carries what loadPlaylist left behind, such as
						// NOT_FOUND, STALE or ERROR_LOADING.
						Intent bcast = new Intent();
						bcast.setAction("com.velteno.mantraallgod.Audio69676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						bcast.putExtra("com.velteno.mantraallgod.PlaylistManager.extra.STATUS", status.name());
						bcast.putExtra("com.velteno.mantraallgod.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(bcast);
					}
				}
				else{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if("com.velteno.mantraallgod.Audio69676.PlaylistManager.action.EXPAND".equals(action)){
				setStatus(PlaylistStatus.EXPANDING);
				
				// The expansion works from whatever playlist the last load, expand or
				// setCurrentPlaylist left here.
				final Playlist playlistTemplate = currentPlaylist;
				
				if(playlistTemplate != null){
					final String playlistTemplateId = playlistTemplate.getId();
					
					// Any missing resource id extra defaults to 0.
					final int filesArrayId            = intent.getIntExtra     ("com.velteno.mantraallgod.PlaylistManager.extra.FILES_RES_ID"       , 0);
					final int titlesArrayId        = intent.getIntExtra     ("com.velteno.mantraallgod.PlaylistManager.extra.TITLES_RES_ID"      , 0);
					final int descriptionsArrayId  = intent.getIntExtra     ("com.velteno.mantraallgod.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesArrayId    = intent.getIntExtra     ("com.velteno.mantraallgod.PlaylistManager.extra.TRACK_TYPES_RES_ID" , 0);
					
					final String filename = intent.getStringExtra   ("com.velteno.mantraallgod.PlaylistManager.extra.FILENAME");
					
					// An empty filename turns saving off even when the flag is set.
					saveAfterExpanding    = !"".equals(filename) && intent.getBooleanExtra("com.velteno.mantraallgod.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					Playlist playlist = null;
					
					if(cancelled){		//Handle cancelation before doing anything expensive
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistTemplate.getId());
						// Reported once: the checks below would report it again as an error.
						return;
					}
					else if(playlistTemplate != null && (resources = getResources()) != null){
						expander = new Playlist.PlaylistExpander(playlistTemplate.getId(), playlistTemplate.getName());
						
						if(expander != null){
							final String[] filesArray = resources.getStringArray(filesArrayId);
							final String[] titlesArray = resources.getStringArray(titlesArrayId);
							final String[] descriptionsArray = resources.getStringArray(descriptionsArrayId);
							final String[] trackTypesArray = resources.getStringArray(trackTypesArrayId);
							
							// The template's tracks are set first, and then setTrackDetails receives
							// the four resource arrays.
							playlist = expander.setTracks(playlistTemplate.getTracks()).setTrackDetails(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
						}
					}
					
					// If the main thread cancelled the expander during the build, the result is
					// reported as cancelled, whatever build returned.
					if(expander != null && expander.isCancelled()){	//Expanding was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistTemplateId);
					}
					else if(playlist != null){
						setStatus(PlaylistStatus.EXPANDED);
						
						if(playlist != null){
							Intent bcast = new Intent();
							bcast.setAction("com.velteno.mantraallgod.Audio69676.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The playlist is replaced before the broadcast goes out, so receivers
							// calling getCurrentPlaylist see the expanded playlist.
							currentPlaylist = playlist;
							bcast.putExtra("com.velteno.mantraallgod.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
							sendBroadcast(bcast);
						}
						
						if(saveAfterExpanding){
							// Runs after the EXPANDED broadcast, so the status moves on to SAVED
							// or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistTemplateId);
					}
				}
				else{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if("com.velteno.mantraallgod.Audio69676.PlaylistManager.action.SAVE".equals(action)){
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra("com.velteno.mantraallgod.PlaylistManager.extra.FILENAME");
	
				// Saves the static currentPlaylist; when none is set, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if("com.velteno.mantraallgod.Audio69676.PlaylistManager.action.CANCEL".equals(action)){
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the loader finished and its timestamp is recent enough; every
	 * other path returns null, and the caller works out why from status and the cancel checks.
	 * With the one-day default of 86,400,000 ms, a timestamp two hours before start gives an age
	 * of 7,200,000, so the playlist is read and marked FRESH. A timestamp 30 hours before gives
	 * 108,000,000 and STALE. A timestamp later than start gives a negative age, which is also
	 * STALE unless maxAge is 0 or less.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if(loader != null){
			try{
				final long start = System.currentTimeMillis();
				loader.load(this, filename);
				
				if(!loader.isCancelled() && !loader.hasFailed()){	/* Loading was neither cancelled nor failed */
					final long age = start - loader.timestamp;
					
					if(maxAge <= 0 || (age >= 0 && age <= maxAge)){		/* If maxAge <= 0, loading any playlist version, even those that have expired */
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if(loader.hasFailed()){
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e){
				// This catch comes ahead of the general IOException because FileNotFoundException
				// is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e){
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * error stays true unless save returns without throwing, so a null playlist, a null or empty
	 * filename, or an IOException all end in ERROR_SAVING and an error broadcast that carries the
	 * filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		boolean error = true;
		
		if(playlist != null && filename != null && !"".equals(filename)){
			setStatus(PlaylistStatus.SAVING);

			// Replacing the shared loader lets a cancel from onStartCommand reach this save.
			loader = new Playlist.PlaylistLoader(playlist);

			if(loader != null){
				try{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					error = false;
					
					Intent bcast = new Intent();
					bcast.setAction("com.velteno.mantraallgod.Audio69676.PlaylistManager.broadcast.PLAYLIST_SAVED");
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					bcast.putExtra("com.velteno.mantraallgod.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(bcast);
				}
				catch(IOException e){
					e.printStackTrace();
				}
			}
		}

		if(error){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus s)
	{
		// The field keeps the value for broadcasts from this instance; the preference below serves
		// the static readers.
		status = s;

		SharedPreferences prefs = getSharedPreferences("com.velteno.mantraallgod.Audio69676.PlaylistManager", MODE_PRIVATE);

		if(prefs != null){
			SharedPreferences.Editor ed = prefs.edit();

			if(ed != null){
				ed.putString("STATUS", s.name());
				// commit writes synchronously, so a getStatus call right after sees the new value.
				ed.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN until some status has been stored; the stored name is turned back into the
	 * enum with valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx)
	{
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = ctx.getSharedPreferences("com.velteno.mantraallgod.Audio69676.PlaylistManager", MODE_PRIVATE);
		
		if(prefs != null && prefs.contains("STATUS")){
			ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return ret;
	}
	
	static boolean isExpanding(ContextWrapper ctx)
	{
		return(getStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper ctx)
	{
		PlaylistStatus s = getStatus(ctx);
		
		// EXPANDING counts as loading here and as saving in isSaving.
		return(s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper ctx)
	{
		PlaylistStatus s = getStatus(ctx);
		
		return(s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * The status name is always sent, but filename and playlist id only when given, so receivers
	 * must expect either one to be missing.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent bcast = new Intent();
		bcast.setAction("com.velteno.mantraallgod.Audio69676.PlaylistManager.broadcast.ERROR");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.velteno.mantraallgod.PlaylistManager.extra.STATUS", status.name());
		
		if(filename != null){
			bcast.putExtra("com.velteno.mantraallgod.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null){
			bcast.putExtra("com.velteno.mantraallgod.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(bcast);
	}
}
