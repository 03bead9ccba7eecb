package com.velteno.mantraallgod;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves the playlist on its
 * worker thread, handling one request at a time in the order received.<br>
 *
 * <p>To start an operation, call {@code startService()} with an {@link Intent} containing
 * an action and its extras, then listen for the broadcast sent when the operation finishes.</p>
 *
 * <p>A {@code CANCEL} action is handled as soon as it arrives rather than queued: it cancels
 * the current load, save or expand operation and stops the service.</p>
 *
 * <p>The status of the last operation is kept in shared preferences, so that
 * {@link #getStatus(ContextWrapper) getStatus()}, {@link #isExpanding(ContextWrapper) isExpanding()},
 * {@link #isLoadingOrExpanding(ContextWrapper) isLoadingOrExpanding()} and
 * {@link #isSavingOrExpanding(ContextWrapper) isSavingOrExpanding()} can tell statically
 * whether the service is already doing something.</p>
 *
 * @see PlaylistStatus
 */
public class Audio69675_PlaylistManager extends IntentService {

    /** The operation is {@code LOAD}, an attempt to load the playlist */
    private static final String ACTION_LOAD =
            "com.velteno.mantraallgod.Audio69675.PlaylistManager.action.LOAD";

    /** The operation is {@code SAVE}, an attempt to save the playlist */
    private static final String ACTION_SAVE =
            "com.velteno.mantraallgod.Audio69675.PlaylistManager.action.SAVE";

    /** The operation is {@code EXPAND}, an attempt to expand the current playlist with track details from resources */
    private static final String ACTION_EXPAND =
            "com.velteno.mantraallgod.Audio69675.PlaylistManager.action.EXPAND";

    /** The operation is {@code CANCEL}, signaling that any of the other current operations should be cancelled */
    private static final String ACTION_CANCEL =
            "com.velteno.mantraallgod.Audio69675.PlaylistManager.action.CANCEL";

    /** An add-on parameter for Intents indicating a playlist file name */
    private static final String EXTRA_FILENAME =
            "com.velteno.mantraallgod.PlaylistManager.extra.FILENAME";

    /** An add-on parameter for broadcasts carrying the operation status name */
    private static final String EXTRA_STATUS =
            "com.velteno.mantraallgod.PlaylistManager.extra.STATUS";

    /** An add-on parameter for broadcasts carrying a playlist ID */
    private static final String EXTRA_PLAYLIST_ID =
            "com.velteno.mantraallgod.PlaylistManager.extra.PLAYLIST_ID";

    /** An add-on parameter for EXPAND Intents indicating whether or not to save the playlist after expanding */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.velteno.mantraallgod.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** An add-on parameter for LOAD Intents indicating the maximum age of a saved playlist for it to be loaded */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.velteno.mantraallgod.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** An add-on parameter for EXPAND Intents indicating a track files resource ID */
    private static final String EXTRA_FILES_RES_ID = "com.velteno.mantraallgod.PlaylistManager.extra.FILES_RES_ID";

    /** An add-on parameter for EXPAND intents indicating a track titles resource ID */
    private static final String EXTRA_TITLES_RES_ID = "com.velteno.mantraallgod.PlaylistManager.extra.TITLES_RES_ID";

    /** An add-on parameter for EXPAND intents indicating a track descriptions resource ID */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velteno.mantraallgod.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** An add-on parameter for EXPAND intents indicating a track types resource ID */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.velteno.mantraallgod.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Shared preferences file holding the status of the last operation */
    private static final String PREFS_PLAYLIST_MANAGER = "com.velteno.mantraallgod.Audio69675.PlaylistManager";

    /** Shared preferences key of the status of the last operation */
    private static final String PREFS_KEY_STATUS = "STATUS";

    /** Broadcast message sent when a playlist is loaded successfully and a {@link Playlist} is created from it */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.velteno.mantraallgod.Audio69675.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /** Broadcast message sent when a playlist fails to load (the status extra provides details) */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.velteno.mantraallgod.Audio69675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /** Broadcast message sent when a playlist is saved successfully to a playlist file */
    public static final String BROADCAST_PLAYLIST_SAVED = "com.velteno.mantraallgod.Audio69675.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /** Broadcast message sent when the current playlist is expanded with track details */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.velteno.mantraallgod.Audio69675.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /** Broadcast message sent when any of the operations (load, save, expand) fail with an error */
    public static final String BROADCAST_ERROR = "com.velteno.mantraallgod.Audio69675.PlaylistManager.broadcast.ERROR";

    /** The (volatile) current operation status, changes continuously as the worker thread performs its work */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** The currently loaded playlist; set by {@code LOAD} and {@code EXPAND}; used by {@code SAVE} and {@code EXPAND} */
    private static Playlist currentPlaylist;

    /** The (volatile) currently executing load or save operation; set by {@code LOAD} and {@code SAVE} */
    private volatile Playlist.PlaylistLoader loader;

    /** The (volatile) currently executing expand operation; set by {@code EXPAND} */
    private volatile Playlist.PlaylistExpander expander;

    /** The (volatile) flag indicating whether or not a cancel command was received */
    private volatile boolean cancelRequested;

    /**
     * Sets the currently loaded playlist; does not interrupt operation
     * @param currentPlaylist the playlist set as the static current playlist
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        // Static, so the playlist outlives the service instance that loaded it and is shared with
        // every later request.
        Audio69675_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Supplies the currently loaded playlist; does not interrupt operation
     * @return the playlist set as the static current playlist (<code>null</code> if not set)
     */
    static Playlist getCurrentPlaylist() {
        return Audio69675_PlaylistManager.currentPlaylist;
    }

    /**
     * Builds the service. This service always runs "synchronously"
     * (sequentially, in FIFO order).
     */
    public Audio69675_PlaylistManager() {
        // The name is given to the single worker thread; IntentService hands it one queued intent
        // at a time.
        super("Audio69675_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // cancel any load, save or expand operation that might be in progress
        // note: do not cancel if we (the service) are just saving the playlist
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                // Cancellation is signalled through the loader's state field, not a method call.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, since an unfinished expansion is not
        // kept.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // This runs on the main thread before the intent is queued, so CANCEL reaches a load,
            // save or expand that is already running on the worker thread.
            if (ACTION_CANCEL.equals(action)) {
                // request to cancel the current operation, handled ahead of the queue
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service also runs onDestroy, which cancels again whatever is still
                // pending.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed on so it is queued and the start is
        // counted; onHandleIntent ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles any of the serial (single threaded) operations this
     * service can perform using its asynchronous worker thread.
     *
     * @param intent the command the service receives to perform an operation
     * on the playlist (i.e. LOAD, SAVE, EXPAND or CANCEL).
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            // new request to LOAD a playlist
            if (ACTION_LOAD.equals(action)) {

                // Written before the work starts so getStatus() and isLoadingOrExpanding() report
                // LOADING while the load runs.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no max-age extra, a saved playlist counts as fresh for 86400000 ms, which
                // is 24 hours.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty name is rejected before any loader is created.
                if (filename == null || "".equals(filename)) {
                    // required information not passed into the intent
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // update the current playlist (if loaded correctly) and inform listeners
                    Playlist tempPlaylist = loadPlaylist(filename, maxAge);

                    // Checked after the load returns, because CANCEL may arrive from the main
                    // thread while the load is in progress.
                    if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (tempPlaylist != null) {
                        if (tempPlaylist != null) {
                            // playlist loaded successfully from local storage
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The current playlist is replaced only on success; a stale, missing
                            // or unreadable file leaves the previous one in place.
                            currentPlaylist = tempPlaylist;

                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                }

            // new request to EXPAND the currently loaded playlist
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist tempPlaylist = null;
                // A local copy, so a concurrent setCurrentPlaylist() cannot swap the source
                // halfway through the expansion.
                Playlist sourcePlaylist = currentPlaylist;
                String sourceId = null;

                if (sourcePlaylist == null) {
                    // current playlist hasn't been set or loaded
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    sourceId = sourcePlaylist.getId();
                    // A missing resource ID defaults to 0, for which getStringArray throws
                    // Resources.NotFoundException, so all four IDs must be supplied.
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty name turns off the save after expanding; a null name does not, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.getId());
                        // Reported once: the checks below would report it again as an error.
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        // With no resources, tempPlaylist stays null and ERROR_EXPANDING is
                        // reported below.
                        if (resources == null) {
                            // resources unavailable, nothing to expand from
                        } else {
                            // Kept in the field before building so that CANCEL and onDestroy can
                            // reach it.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.getId(), sourcePlaylist.getName());
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResourceId);
                                final String[] titles = resources.getStringArray(titlesResourceId);
                                final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                                tempPlaylist = expander
                                        .setDescription(sourcePlaylist.getDescription())
                                        .setAuthor(sourcePlaylist.getAuthor())
                                        .setCopyright(sourcePlaylist.getCopyright())
                                        .setTracks(sourcePlaylist.getTracks())
                                        .setTrackDetails(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Cancellation takes precedence, so a cancelled expansion is reported as
                    // cancelled even if build() returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceId);
                    } else if (tempPlaylist != null) {
                        // Set before the broadcast so that receivers querying getStatus() see
                        // EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        // update the current playlist and inform listeners
                        if (tempPlaylist != null) {
                            // playlist expanded successfully
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before sendBroadcast, so receivers calling
                            // getCurrentPlaylist() get the expanded playlist.
                            currentPlaylist = tempPlaylist;

                            broadcast.putExtra(EXTRA_PLAYLIST_ID, tempPlaylist.getId());
                            sendBroadcast(broadcast);
                        }
                        // persist the new expanded playlist
                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast, so listeners get two broadcasts
                            // and the status moves on to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(tempPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourceId);
                    }
                }

            // new request to SAVE the current playlist
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no current playlist or no file name, this ends in ERROR_SAVING and an error
                // broadcast.
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand, ahead of the queue
            }
        }
    }

    /**
     * Load a playlist and instantiate a {@link Playlist} with its tracks. Precondition: the {@code filename} is not {@code null} or empty.
     * @param filename the playlist from local storage to load and parse
     * @param maxAge the maximum duration for which a playlist is considered fresh (negative and {@code 0} values treated as infinite)
     * @return a {@link Playlist} is returned if the load was successful; otherwise {@code null} is returned
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist tempPlaylist = null;
        // A value of 0 or less means no age limit.

        // Kept in the field so that a CANCEL handled on the main thread can reach this loader.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before loading, so the time spent reading the file does not count towards
                // the playlist's age.
                final long nowMillis = System.currentTimeMillis();

                loader.load(this, filename);
                // A cancelled load sets no status here and returns null; a failed one sets
                // ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long ageMillis = nowMillis - loader.timestamp;
                    // For example, with maxAge 86400000, a file saved 3600000 ms ago is FRESH and
                    // one saved 90000000 ms ago is STALE. A timestamp in the future gives a
                    // negative age, which counts as stale unless there is no limit.
                    if (maxAge <= 0 || (ageMillis >= 0 && ageMillis <= maxAge)) {
                        // saved playlist is not older than the maximum age
                        tempPlaylist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        // playlist stale (exceeds the maximum age)
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // playlist file does not exist
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // general input/output error
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return tempPlaylist;
    }

    /**
     * Save the playlist to local storage. Precondition: the {@code playlist} is not {@code null} and the {@code filename} is not {@code null} or empty.
     * @param playlist the playlist to save;
     * @param filename the playlist file name;
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Invalid arguments fall through to the ERROR_SAVING report at the end.
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            // the saver is built from the playlist
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcast);
                // Returning here skips the error report below.
                return;
            } catch (IOException e) {
                // general input/output error
                e.printStackTrace();
            }
        }
        // Reached when the arguments are invalid or the save threw.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

	/**
	 * Changes the current playlist {@code SharedPreferences} with the new {@link PlaylistStatus}; the
	 * status can be retrieved later by calling {@code getStatus()}. {@code NOTE:} the status is global. Checking
	 * the status when processing concurrent requests is only valid as the request is made. Otherwise, an incorrect
	 * state may be flagged.
	 * @param status the newly changed status
	 */
	private void setStatus(final PlaylistStatus status) {
		// The volatile field is set first, for the checks made on this instance in onDestroy.
		this.status = status;
        // persist the status so that it can be queried statically
        final SharedPreferences sharedPrefs = getSharedPreferences(
                PREFS_PLAYLIST_MANAGER,
                Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(
                        PREFS_KEY_STATUS,
                        status.name());
                // commit() writes synchronously, so a getStatus() call made right after this
                // returns sees the new value. It blocks only the worker thread.
                prefsEditor.commit();
            }
        }
	}

	/**
	 * Broadcasts an error with the current status.
	 * @param filename the playlist file name, if any
	 * @param playlistId the playlist ID, if any
	 */
	private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent by enum name, which receivers can turn back with
        // PlaylistStatus.valueOf.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
	}

    /**
     * Queries the playlist manager status persistent storage for the status of the
     * last operation. {@code NOTE:} the status is global.
     * Checking the status when processing concurrent requests is only valid as the
     * request is made. Otherwise, an incorrect state may be flagged.
     * @param context the context to pass application preferences;
     * @return the playlist manager {@link PlaylistStatus} status.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPrefs = context.getSharedPreferences(
                PREFS_PLAYLIST_MANAGER,
                Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(PREFS_KEY_STATUS)) {
                // valueOf throws IllegalArgumentException if the stored name is not a
                // PlaylistStatus constant. The value is persisted, so it also survives the process
                // ending in the middle of an operation.
                status = PlaylistStatus.valueOf(sharedPrefs.getString(
                        PREFS_KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Queries the playlist manager status persistent storage for if a expanding operation is
     * currently queued-up (or already active). {@code NOTE:} the status is global. Checking the
     * status when processing concurrent requests is only valid as the request is made. Otherwise, an
     * incorrect state may be flagged.
     * @param context the context to pass application preferences;
     * @return {@code true} if an expand operation is currently being performed; {@code false} otherwise;
     */
    static boolean isExpanding(final ContextWrapper context) {
        // This reflects only the last persisted status, not whether the worker thread is actually
        // running.
        if (getStatus(context) == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * Queries the playlist manager status persistent storage for if a loading or
     * expanding operation is currently queued-up (or already active). {@code NOTE:} the
     * status is global. Checking the status when processing concurrent requests is only
     * valid as the request is made. Otherwise, an incorrect state may be flagged.
     * @param context the context to pass application preferences;
     * @return {@code true} if a load or an expand operation is currently being performed; {@code false} otherwise;
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * Queries the playlist manager status persistent storage for if a saving
     * or expanding operation is currently queued-up (or already active).
     * {@code NOTE:} the status is global. Checking the status when processing concurrent
     * requests is only valid as the request is made. Otherwise, an incorrect state may be flagged.
     * @param context the context to pass application preferences;
     * @return {@code true} if a save or an expand operation is currently being performed; {@code false} otherwise;
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

}
