/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome by broadcast and records a status in shared preferences. A load reads a
 * saved playlist file and rejects it as stale when it is older than a maximum age. An expand
 * rebuilds the current playlist with track details from string-array resources and can then save
 * it, and a save writes the current playlist to a file. The static current playlist links these
 * steps: a successful load or expand replaces it, and expand and save read it. A cancel is handled
 * at once on the main thread by flagging the loader or expander in use, and the worker checks
 * those flags after each step.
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

public class Audio69678_PlaylistManager
    extends    IntentService
{

  /**
   * Actions handled by onHandleIntent; CANCEL is also caught in onStartCommand so it acts before
   * queued requests run.
   */
  public static final  String  ACTION_EXPAND  = "com.velteno.mantraallgod.Audio69678.PlaylistManager.action.EXPAND";
  public static final  String  ACTION_LOAD    = "com.velteno.mantraallgod.Audio69678.PlaylistManager.action.LOAD";
  public static final  String  ACTION_SAVE    = "com.velteno.mantraallgod.Audio69678.PlaylistManager.action.SAVE";
  public static final  String  ACTION_CANCEL  = "com.velteno.mantraallgod.Audio69678.PlaylistManager.action.CANCEL";

  /**
   * Broadcast actions sent back with category DEFAULT; ERROR and PLAYLIST_NOT_LOADED carry
   * EXTRA_STATUS, the status name at the moment of sending.
   */
  public static final  String  BROADCAST_ERROR            = "com.velteno.mantraallgod.Audio69678.PlaylistManager.broadcast.ERROR";
  public static final  String  BROADCAST_PLAYLIST_SAVED   = "com.velteno.mantraallgod.Audio69678.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final  String  BROADCAST_PLAYLIST_LOADED  = "com.velteno.mantraallgod.Audio69678.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final  String  BROADCAST_PLAYLIST_NOT_LOADED
                                                          = "com.velteno.mantraallgod.Audio69678.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final  String  BROADCAST_PLAYLIST_EXPANDED
                                                          = "com.velteno.mantraallgod.Audio69678.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  /**
   * Intent extra keys; the RES_ID extras are string-array resource ids read during EXPAND, each
   * defaulting to 0 when absent.
   */
  public static final  String  EXTRA_STATUS                 = "com.velteno.mantraallgod.PlaylistManager.extra.STATUS";
  public static final  String  EXTRA_PLAYLIST_ID            = "com.velteno.mantraallgod.PlaylistManager.extra.PLAYLIST_ID";
  public static final  String  EXTRA_FILENAME               = "com.velteno.mantraallgod.PlaylistManager.extra.FILENAME";
  public static final  String  EXTRA_FILES_RES_ID           = "com.velteno.mantraallgod.PlaylistManager.extra.FILES_RES_ID";
  public static final  String  EXTRA_TITLES_RES_ID          = "com.velteno.mantraallgod.PlaylistManager.extra.TITLES_RES_ID";
  public static final  String  EXTRA_DESCRIPTIONS_RES_ID    = "com.velteno.mantraallgod.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final  String  EXTRA_TRACK_TYPES_RES_ID     = "com.velteno.mantraallgod.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final  String  EXTRA_SAVE_AFTER_EXPANDING   = "com.velteno.mantraallgod.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final  String  EXTRA_MAX_AGE_MILLISECS      = "com.velteno.mantraallgod.PlaylistManager.extra.MAX_AGE_MILLISECS";  /* max age the playlist file will remain valid */

  /**
   * Status is stored under this file and key so getStatus can read it from other components
   * without a reference to the running service.
   */
  private static final  String  PREFERENCES_FILE_NAME  = "com.velteno.mantraallgod.Audio69678.PlaylistManager";
  private static final  String  PREFERENCES_STATUS     = "STATUS";

  /**
   * These fields are written on the worker thread and read or changed by onStartCommand and
   * onDestroy on the main thread, hence volatile.
   */
  private volatile  Playlist.PlaylistLoader    loader        = null;
  private volatile  Playlist.PlaylistExpander  expander      = null;
  private volatile  PlaylistStatus             status        = PlaylistStatus.UNKNOWN;
  private volatile  boolean                    cancelled     = false;

  /**
   * Static, so it outlives each service instance and is shared with package callers through the
   * accessors below.
   */
  private static Playlist currentPlaylist = null;

  

  static void setCurrentPlaylist (Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  


  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }



  public Audio69678_PlaylistManager() {
    super("Audio69678_PlaylistManager");
  }



  public void onCreate()
  {
    super.onCreate();
  }



  /**
   * A loader is left alone while the status is SAVING, so a write in progress is not interrupted;
   * otherwise a loader that is loading or saving is marked cancelled.
   */
  public void onDestroy()
  {
    if(status != PlaylistStatus.SAVING)
    {
      if (loader != null)
      {
        if (loader.isLoading() || loader.isSaving())
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    
    if(expander != null)
    {
      if(expander.isStarted() || expander.isRunning())  expander.cancel();
    }
    super.onDestroy();
  }



  /**
   * Runs on the main thread before the intent is queued, so CANCEL takes effect while an earlier
   * request is still running on the worker. The intent is still passed to super, so it also
   * reaches onHandleIntent, where CANCEL does nothing.
   */
  public int onStartCommand (Intent intent, int flags, int startId)
  {
    if(intent != null)
    {
      if(ACTION_CANCEL.equals(intent.getAction()))
      {
        cancelled = true;
        if(loader != null)  loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(expander != null)  expander.cancel();
        
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }



  @Override
  protected void onHandleIntent (Intent intent)
  {
    if (intent != null)
    {
      final String  action = intent.getAction();      

      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        final String  filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra, files older than one day count as stale; a value of 0 or less turns
        // the age check off in loadPlaylist.
        final long  maxMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        
        if (filename == null || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          Playlist  playlist = loadPlaylist(filename, maxMilliSecs);
          // Any of the three cancel signals outweighs the load result, so a playlist read before
          // the cancel arrived is dropped and not made current.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent  broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
              }
            }
            else  // if playlist == null
            {
              // EXTRA_STATUS carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
              // receivers can tell why no playlist came back.
              Intent  broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra(EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(broadcastIntent);
            }
          }
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        Playlist  playlist = null;
        
        setStatus(PlaylistStatus.EXPANDING);

        // Expanding needs a playlist already made current by a load or by setCurrentPlaylist.
        if(currentPlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
        else
        {
          // Captured before expansion so the error broadcasts below name the playlist that was
          // being expanded.
          final String  playlistID = currentPlaylist.getId();          
          final int  filesResId           = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int  titlesResId          = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int  descriptionsResId    = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int  trackTypesResId      = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          
          final String   filename              = intent.getStringExtra(EXTRA_FILENAME);
          // Saving needs the extra set to true and a filename that is not empty; a missing
          // filename passes this test, and savePlaylist then reports ERROR_SAVING.
          final boolean  saveAfterExpanding    = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
         
          if(cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.getId());
            // Reported once: the checks below would report it again as an error.
            return;
          }
          else if(currentPlaylist != null)
          {
            Resources  res = this.getResources();
            if(res != null)
            {
              // The expander keeps the current playlist's id and name and copies its source,
              // description, image and type; only the track details come from the four resource
              // arrays.
              expander = new Playlist.PlaylistExpander(currentPlaylist.getId(), currentPlaylist.getName());
              if(expander != null)
              {
                final String[]  files          = res.getStringArray(filesResId);
                final String[]  titles         = res.getStringArray(titlesResId);
                final String[]  descriptions   = res.getStringArray(descriptionsResId);
                final String[]  trackTypes     = res.getStringArray(trackTypesResId);
                playlist = expander.setSource(currentPlaylist.getSource()).setDescription(currentPlaylist.getDescription())
                                   .setImage(currentPlaylist.getImage()).setType(currentPlaylist.getType())
                                   .setTrackDetails(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          
          // A cancel during build is checked before the result, so a playlist built anyway is not
          // made current.
          if(expander != null && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistID);
          }
          else if(playlist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            
            if(playlist != null)
            {
              Intent  broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist becomes current before the broadcast is sent, so a receiver
              // calling getCurrentPlaylist sees it.
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
              sendBroadcast(broadcastIntent);
            }
           
            // Saving follows the EXPANDED broadcast, so receivers hear of the expansion even if
            // the save fails; the status then moves on to SAVED or ERROR_SAVING.
            if(saveAfterExpanding)  savePlaylist(playlist, filename);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistID);
          }
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        final String  filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever playlist is current; with none, or with no filename, savePlaylist reports
        // ERROR_SAVING through an error broadcast.
        savePlaylist(currentPlaylist, filename);
      }
      else if (ACTION_CANCEL.equals(action))
      {
      }
    }
  }



  /**
   * Loads through a new loader kept in the field so CANCEL and onDestroy can reach it. It returns
   * a playlist only for a file that loaded within the age limit; otherwise null, with the reason
   * left in the status.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
  {
    loader = new Playlist.PlaylistLoader();

    Playlist  playlist = null;
    
    if(loader != null)
    {
      try
      {
        // The time is taken before loading, and the file's age is measured against it.
        final long  now = System.currentTimeMillis();
        loader.load(this, filename);
        // If the loader is cancelled, the status stays LOADING and null is returned; if it fails
        // without throwing, the status is ERROR_LOADING.
        if (! loader.isCancelled() && !loader.hasFailed())
        {
          long  ageMillis = now - loader.timestamp;
          // Example: with the one-day limit of 86,400,000 ms, a file stamped 25 hours ago is
          // 90,000,000 ms old and is STALE; a timestamp in the future gives a negative age and is
          // STALE too.
          if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
            setStatus(PlaylistStatus.STALE);
          else
          {
            // Only a file within the age limit is read; FRESH is set even when read returns null.
            playlist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
        else if (loader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
      }
      catch (FileNotFoundException e)
      {
        // A missing file is reported apart from other I/O failures; this catch must come before
        // the one for its superclass IOException.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    
    return  playlist;
  }



  /**
   * Writes the playlist through a loader built around it. Success sets SAVED and broadcasts
   * PLAYLIST_SAVED with the filename; a null playlist, a null or empty filename, or an IOException
   * all fall through to ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(final Playlist playlist, final String filename)
  {
    if(playlist != null && filename != null && ! "".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);
      
      // Replacing the field makes this loader the one that CANCEL and onDestroy mark.
      loader = new Playlist.PlaylistLoader(playlist);
      if(loader==null)  return;
      
      try
      {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
  
        Intent  broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcastIntent);
  
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }



  /**
   * The field is updated first because broadcastError reads it; commit then writes the name before
   * returning, so a later getStatus call sees the new value.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    
    SharedPreferences  prefs = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
    if(prefs != null)
    {
      SharedPreferences.Editor  editor = prefs.edit();
      if(editor != null)
      {
        editor.putString(PREFERENCES_STATUS, status.name());
        editor.commit();
      }
    }
  }



  /**
   * Returns UNKNOWN when no status was stored; setStatus writes enum names, so valueOf maps them
   * back.
   */
  static PlaylistStatus getStatus(final ContextWrapper context)
  {
    PlaylistStatus  status = PlaylistStatus.UNKNOWN;

    SharedPreferences  prefs = context.getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
    if(prefs != null)
    {
      if(prefs.contains(PREFERENCES_STATUS))
        status = PlaylistStatus.valueOf(prefs.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }



  static boolean isExpanding(final ContextWrapper context)
  {
    // Reads the stored status, so any component with a context can ask without binding to the
    // service.
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }



  static boolean isLoadingOrExpanding (final ContextWrapper context)
  {
    PlaylistStatus  status = getStatus(context);
    // Both are states in which the worker may still replace the current playlist.
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }



  static boolean isSavingOrExpanding (final ContextWrapper context)
  {
    PlaylistStatus  status = getStatus(context);
    // True while a file write, or an expansion that may be followed by one, is in progress.
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }



  /* filename and playlistID are each added only when not null */
  private void broadcastError (final String filenameParameter, final String playlistIDParameter)
  {
    Intent  broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Sends the field's current value, so callers set the error status before calling this.
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    
    if(filenameParameter != null)  broadcastIntent.putExtra(EXTRA_FILENAME, filenameParameter);
    if(playlistIDParameter != null)  broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistIDParameter);
    
    sendBroadcast(broadcastIntent);
  }

}
