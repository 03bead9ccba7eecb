/*
 * Runs playlist load, expand and save commands on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a broadcast. onStartCommand sees a cancel intent
 * on the main thread as soon as it arrives, and flags the cancelled field and the running loader
 * or expander so the running job can notice. Each step records a PlaylistStatus both in a field
 * and in SharedPreferences, where the static readStatus helpers let other components poll it. The
 * static currentPlaylist is the hand-off point: load and expand replace it, expand builds from it,
 * and save writes it out.
 */
package com.velteno.mantraallgod;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio69677_PlaylistManager extends IntentService
{
    /**
     * Last status set by setStatus. It is volatile because the worker thread writes it while
     * onDestroy reads it on the main thread, and broadcastError copies its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Job run by the worker, replaced on every load and every save; the main thread marks it
     * CANCELLED through its state field.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Expander for the current expand request, kept in a field so the main thread can cancel it
     * while build runs.
     */
    private volatile Playlist.PlaylistExpander builder;
    /**
     * Set only by a cancel intent in onStartCommand; checked after a load and before an expand.
     */
    private volatile boolean cancelled = false;
    
    /**
     * Playlist shared across the process: a successful load or expand replaces it, expand reads it
     * as the base, and ACTION_SAVE writes it. Callers can also set it directly before sending
     * ACTION_EXPAND or ACTION_SAVE.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    public Audio69677_PlaylistManager()
    {
        super("Audio69677_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    
    /**
     * Cancels any load or expand still under way when the service stops. While the status is
     * SAVING the loader is left alone, so a save in progress is not cut short.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                if (loader.isLoading() || loader.isSaving())
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        
        if (builder != null)
        {
            if (builder.isRunning() || builder.isStarted())
            {
                builder.cancel();
            }
        }
        
        super.onDestroy();
    }

    /**
     * onStartCommand runs on the main thread as soon as an intent arrives, but onHandleIntent sees
     * it only after the intents queued ahead of it finish. Handling ACTION_CANCEL here lets it
     * reach a job that is already running. The intent is still passed to super, so it is also
     * queued, and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                
                if (builder != null)
                {
                    builder.cancel();
                }
                
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Runs on the worker thread and dispatches on the intent action. A null intent or an unknown
     * action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in int
                // arithmetic before it is widened to long.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // A null or empty file name fails at once with ERROR_LOADING, and no loader is
                // created.
                if ((fileName == null) || "".equals(fileName))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation takes precedence over a result. Even if a playlist was read, a
                    // cancel flagged during the load reports CANCELLED_LOADING and leaves
                    // currentPlaylist unchanged.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((builder != null) && builder.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (playlist != null)
                    {
                        currentPlaylist = playlist;
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(INTENT_ACTION_BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(broadcastIntent);
                    }
                    else
                    {
                        // No playlist and no cancellation. The status that loadPlaylist left, such
                        // as NOT_FOUND, STALE or ERROR_LOADING, goes out in EXTRA_STATUS so
                        // receivers can tell a missing file from an outdated one.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(INTENT_ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Snapshot of the shared playlist, so a change to currentPlaylist during the build
                // does not affect this run.
                final Playlist basePlaylist = currentPlaylist;
                
                if (basePlaylist != null)
                {
                    final String playlistId = basePlaylist.getId();
                    // Each resource ID defaults to 0 when its extra is missing. The four string
                    // arrays are handed to setTrackDetails as files, titles, descriptions and
                    // types.
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a file name that is not empty. A null name
                    // still passes here, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.getId());
                        // Reported once: the checks below would report it again as an error.
                        return;
                    }
                    else if (basePlaylist != null)
                    {
                        final Resources resources = this.getResources();
                        if (resources != null)
                        {
                            // A new expander per request, stored in the field so onStartCommand
                            // and onDestroy can cancel it during build. It keeps the base
                            // playlist's ID and name.
                            builder = new Playlist.PlaylistExpander(basePlaylist.getId(), basePlaylist.getName());
                            if (builder != null)
                            {
                                final String[] fileArray = resources.getStringArray(filesResourceId);
                                final String[] titleArray = resources.getStringArray(titlesResourceId);
                                final String[] descriptionArray = resources.getStringArray(descriptionsResourceId);
                                final String[] typeArray = resources.getStringArray(typesResourceId);
                                // Source, author, album and genre are copied from the base
                                // playlist before the track arrays are attached and build produces
                                // the new playlist.
                                playlist = builder.setSource(basePlaylist.getSource())
                                                  .setAuthor(basePlaylist.getAuthor())
                                                  .withAlbum(basePlaylist.getAlbum())
                                                  .withGenre(basePlaylist.getGenre())
                                                  .setTrackDetails(fileArray, titleArray, descriptionArray, typeArray).build();
                            }
                        }
                    }
                    
                    // A cancelled build reports CANCELLED_EXPANDING with the base ID, whatever
                    // build returned.
                    if ((builder != null) && builder.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        // The EXPANDED broadcast goes out before the optional save, so receivers
                        // hear of the new playlist even if the save then fails. The save then
                        // moves the status on to SAVING, and then to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null)
                        {
                            currentPlaylist = playlist;
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(INTENT_ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
                            sendBroadcast(broadcastIntent);
                        }
                        
                        if (saveAfterExpanding)
                        {
                            savePlaylist(playlist, fileName);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // Expansion needs a base playlist from an earlier load, expand or
                    // setCurrentPlaylist. Without one it fails, and the error broadcast carries
                    // neither a file name nor an ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current at this moment. If that is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }
    
    /**
     * Loads the file through a new PlaylistLoader and reads it only if it is recent enough,
     * leaving the outcome in status. For example, with maxAge 86,400,000, a timestamp 3,600,000 ms
     * before actionTime gives FRESH and a playlist, while one 90,000,000 ms before gives STALE and
     * null. A timestamp after actionTime gives a negative age, which is also STALE, unless maxAge
     * <= 0 turns the age check off. A cancelled loader leaves the status at LOADING and returns
     * null.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeInMillisecs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before load, so the time spent loading does not count toward the file's
                // age.
                final long actionTimeInMillisecs = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    final long fileAgeInMillisecs = actionTimeInMillisecs - loader.timestamp;
                    if ((maxAgeInMillisecs <= 0) || ((fileAgeInMillisecs >= 0) && (fileAgeInMillisecs <= maxAgeInMillisecs)))
                    {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }
    
    /**
     * Writes the playlist to the named file through a PlaylistLoader that wraps it, then
     * broadcasts PLAYLIST_SAVED with the file name. A null playlist, a null or empty name, or an
     * IOException ends in ERROR_SAVING and an error broadcast. The loader field is replaced here,
     * and because the status is SAVING, onDestroy does not cancel it.
     */
    private void savePlaylist(final Playlist playlist, final String fileName)
    {
        if ((playlist == null) || (fileName == null) || "".equals(fileName))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            else
            {
                try
                {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(INTENT_ACTION_BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(broadcastIntent);
                }
                catch (IOException ioe)
                {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }
    
    /**
     * Updates the field and stores the status name under STATUS. commit writes synchronously on
     * the calling thread, so a readStatus call after this returns sees the new value.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        final SharedPreferences sp = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp != null)
        {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Reads the stored status, so any component with a context can query it without the service
     * instance. Returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        final SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp != null)
        {
            if (sp.contains(STATUS))
            {
                status = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }
    
    static boolean isExpanding(final ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        PlaylistStatus playlistStatus = readStatus(context);
        
        return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }
    
    /**
     * SAVING counts here but LOADING does not, the reverse of isLoadingOrExpanding. EXPANDING
     * counts in both, since an expand can end in a save.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        PlaylistStatus playlistStatus = readStatus(context);
        
        return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Sends the ERROR broadcast with the current status name, which tells receivers which failure
     * or cancellation occurred. The file name and playlist ID are added only when non-null; for
     * example, a cancelled expand sends only the playlist ID.
     */
    private void broadcastError(final String fileName, final String playlistId)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(INTENT_ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        sendBroadcast(broadcastIntent);
    }
    
    // persisted status
    private static final String PREFERENCES_NAME = "com.velteno.mantraallgod.Audio69677.PlaylistManager";
    /**
     * Key under which setStatus stores, and readStatus reads, the status name in the preferences
     * file named above.
     */
    private static final String STATUS = "STATUS";
    
    // commands
    public static final String ACTION_LOAD = "com.velteno.mantraallgod.Audio69677.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.velteno.mantraallgod.Audio69677.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.velteno.mantraallgod.Audio69677.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.velteno.mantraallgod.Audio69677.PlaylistManager.action.CANCEL";
    
    // command data
    public static final String EXTRA_FILENAME = "com.velteno.mantraallgod.PlaylistManager.extra.FILENAME";
    /**
     * Milliseconds. Zero or negative turns off the age check, and an absent extra means one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.velteno.mantraallgod.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.velteno.mantraallgod.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.velteno.mantraallgod.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velteno.mantraallgod.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.velteno.mantraallgod.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Boolean, default false; it takes effect only with a non-empty EXTRA_FILENAME.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velteno.mantraallgod.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    // result broadcasts
    public static final String INTENT_ACTION_BROADCAST_ERROR = "com.velteno.mantraallgod.Audio69677.PlaylistManager.broadcast.ERROR";

    public static final String INTENT_ACTION_BROADCAST_PLAYLIST_LOADED = "com.velteno.mantraallgod.Audio69677.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load finishes without cancellation but with no playlist; carries EXTRA_STATUS
     * and EXTRA_FILENAME.
     */
    public static final String INTENT_ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.velteno.mantraallgod.Audio69677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String INTENT_ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.velteno.mantraallgod.Audio69677.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String INTENT_ACTION_BROADCAST_PLAYLIST_SAVED = "com.velteno.mantraallgod.Audio69677.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    // result broadcast data
    public static final String EXTRA_STATUS = "com.velteno.mantraallgod.PlaylistManager.extra.STATUS";
    /**
     * Added to EXPANDED broadcasts, and to expand errors once a base playlist exists.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.velteno.mantraallgod.PlaylistManager.extra.PLAYLIST_ID";
}
