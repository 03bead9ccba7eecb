/*
 * Runs an in-memory audio cache map as a started and bound Android service, and hands the slow
 * work to three helper services: a file downloader, a cache saver and a cache loader. Commands
 * arrive as intents in onStartCommand or as direct calls on the bound service. Each command starts
 * a helper and marks the item's status, and the map is updated later when that helper's broadcast
 * reaches one of the three inner receivers. Status changes in the map go out as a STATUS_CHANGE
 * broadcast and also to one optional listener. savingName and loadingName track saves and loads by
 * file name, and pendingName holds a cache to load once the current save ends.
 */
package com.velteno.mantraallgod;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheStore by forwarding each call to the current map, so a bound client always works
 * on whichever map was loaded last.
 */
public class AudioCacheService extends Service implements CacheStore {
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * The one external listener, set through setStatusListener. The map's own listener is a
     * wrapper that broadcasts and then calls this field, so replacing the listener takes effect
     * without touching the map.
     */
    private CacheStore.StatusListener listener;
    private boolean loading;
    /**
     * File whose load is in flight, or empty for none. loadCache drops a repeat request for this
     * name, and the loader receiver ignores results for any other name.
     */
    private String loadingName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * File the current map came from. It stays empty until a LOADED broadcast arrives, and
     * requestCache takes empty to mean nothing is loaded yet and loads directly.
     */
    private String loadedName = "";
    /**
     * Cache file to load once the current save finishes; empty means no switch is waiting.
     */
    private String pendingName = "";
    /**
     * Starts as an empty map so queries can be answered before any load. The LOADED receiver
     * replaces it with the map read from disk, and onDestroy sets it to null, which is why the
     * delegating methods check for null.
     */
    private CacheStore cache = new AudioCacheMap();
    private final Handler handler = new Handler();

    @Override
    public void onCreate() {

        // Recreates the map when it is null or the EMPTY constant, so the listener below is
        // attached to a map of this service's own.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // A status change is broadcast first and then passed to the external listener. The loader
        // receiver attaches the same wrapper to any map it installs.
        cache.setStatusListener(new StatusListener() {
            @Override
            public final void onStatusChanged(String fileName, CacheItem.Status status) {
                broadcastStatusChange(fileName, status);
                if (listener != null) {
                    listener.onStatusChanged(fileName, status);
                }
            }
        });

        // Each receiver is registered at most once, guarded by its null check, and each is
        // unregistered in onDestroy.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velteno.mantraallgod.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.velteno.mantraallgod.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.velteno.mantraallgod.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.velteno.mantraallgod.FileDownloader.broadcast.ERROR");
            // A broadcast matches a filter only if it carries every category the filter lists, so
            // the helpers' broadcasts must include CATEGORY_DEFAULT to reach these receivers.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerLocalReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velteno.mantraallgod.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.velteno.mantraallgod.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.velteno.mantraallgod.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerLocalReceiver(saverReceiver, intentFilter);
                // No save is in flight yet, so the first saveCache call for any name is accepted.
                saving = false;
                savingName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velteno.mantraallgod.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.velteno.mantraallgod.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.velteno.mantraallgod.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerLocalReceiver(loaderReceiver, intentFilter);
                loading = false;
                loadingName = "";
            }
        }
    }

    /**
     * From API 33 (TIRAMISU) the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts
     * from other apps cannot reach it. Older versions have no such flag and use the two-argument
     * form.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM have empty branches, so starting the
     * service is their only effect. START_NOT_STICKY tells the system not to recreate the service
     * after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String action = intent.getAction();
        if (action.equals("com.velteno.mantraallgod.AudioCache.action.START")) {
        } else if (action.equals("com.velteno.mantraallgod.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to the default cache file, so SAVE_CACHE and
            // LOAD_CACHE without the extra both use the same file.
            String fileName = intent.getStringExtra("com.velteno.mantraallgod.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.velteno.mantraallgod_cache.dat";
            }

            saveCache(fileName);
        } else if (action.equals("com.velteno.mantraallgod.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.velteno.mantraallgod.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.velteno.mantraallgod_cache.dat";
            }

            loadCache(fileName);
        } else if (action.equals("com.velteno.mantraallgod.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.velteno.mantraallgod.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.velteno.mantraallgod.extra.FROM_URI");
            // Both flags are false when their extras are absent.
            boolean overwrite = intent.getBooleanExtra("com.velteno.mantraallgod.extra.OVERWRITE", false);
            boolean play = intent.getBooleanExtra("com.velteno.mantraallgod.extra.AUTOPLAY", false);
            download(uri, overwrite, play);
        } else if (action.equals("com.velteno.mantraallgod.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.velteno.mantraallgod.extra.FROM_URI");
            deleteCached(uri);
        }

        return START_NOT_STICKY;
    }

    private boolean saving;
    /**
     * File whose save is in flight. It is cleared when a SAVED, CANCELLED or ERROR broadcast for
     * that name arrives.
     */
    private String savingName;
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Starts AudioCacheSaver with the whole map as a parcelable extra. A repeat call for the name
     * already being saved is ignored. A call for another name starts a new save and replaces
     * savingName, so only the latest save's result is handled.
     */
    private void saveCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cache != null) {
            if (!fileName.equals(savingName)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                // The cast needs cache to hold an AudioCacheMap; the field initializer, onCreate
                // and the loader receiver each put one there.
                saverIntent.putExtra("com.velteno.mantraallgod.extra.AUDIO_CACHE", (AudioCacheMap) cache);
                saverIntent.putExtra("com.velteno.mantraallgod.extra.FILENAME", fileName);
                saving = true;
                savingName = fileName;
                startService(saverIntent);
            }
        }
    }

    /**
     * Starts AudioCacheLoader for fileName unless that file is already loading. The map itself
     * arrives later in the LOADED broadcast.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cache != null) {
            if (!fileName.equals(loadingName)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.velteno.mantraallgod.extra.FILENAME", fileName);
                loading = true;
                loadingName = fileName;
                startService(loaderIntent);
                // This load meets the waiting switch, so the pending name is cleared. Example:
                // requestCache("b") while "a" is loaded sets pendingName to "b" and saves "a".
                // When SAVED for "a" arrives, loadCache("b") runs and clears pendingName here.
                if (fileName.equals(pendingName)) {
                    pendingName = "";
                }
            }
        }
    }

    /**
     * Switches the service to cache file fileName. With nothing loaded, it loads at once. If
     * fileName is already loaded, it only cancels any waiting switch. Otherwise it saves the
     * loaded map first, and the saver receiver starts the load when that save ends.
     */
    public final void requestCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (loadedName != null && loadedName.length() != 0) {
                if (!fileName.equals(loadedName)) {
                    // save the current cache first; the requested one is loaded once saving ends
                    pendingName = fileName;
                    saveCache(loadedName);
                } else {
                    pendingName = "";
                }
            } else {
                loadCache(fileName);
            }
        }
    }

    /**
     * Returns true when the file is already on disk (after broadcasting ALREADY_IN_CACHE) or when
     * a download was started. Returns false for an empty uri or a null map, and when
     * CachePreferences has caching disabled and no cached file exists.
     */
    public final boolean download(String uri, boolean overwrite, boolean play) {
        if (cache != null && uri != null && uri.length() > 0) {
            // Unless overwrite is set, a cached entry whose file still exists is reused. An entry
            // marked cached whose file is gone falls through to a fresh download.
            if (!overwrite && cache.isCached(uri)) {
                String toPath = cache.getPath(uri);
                File f = new File(toPath);
                if (f.exists()) {

                    cache.setStatus(uri, CacheItem.Status.READY);

                    Intent intent = new Intent();
                    intent.setAction("com.velteno.mantraallgod.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    intent.putExtra("com.velteno.mantraallgod.extra.FROM_URI", uri);
                    intent.putExtra("com.velteno.mantraallgod.extra.TO_PATH", toPath);
                    // AUTOPLAY is passed through unchanged so the receiver of ALREADY_IN_CACHE
                    // gets the same flag a finished download would carry.
                    intent.putExtra("com.velteno.mantraallgod.extra.AUTOPLAY", play);

                    sendBroadcast(intent);
                    return true;
                }
            }

            if (CachePreferences.isEnabled()) {
                // QUEUED is set before the downloader starts. The downloader receiver later moves
                // the item to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
                cache.setStatus(uri, CacheItem.Status.QUEUED);
                File cacheFolder = new File(cache.getCacheFolder());
                // Creates the cache folder and any missing parents before a target path inside it
                // is chosen.
                cacheFolder.mkdirs();
                // The new path is stored in the map first, and the intent reads it back through
                // getPath.
                String toPath = cache.createPath(uri);
                cache.setPath(uri, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.velteno.mantraallgod.extra.FROM_URI", uri);
                intent.putExtra("com.velteno.mantraallgod.extra.TO_PATH", cache.getPath(uri));
                intent.putExtra("com.velteno.mantraallgod.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.velteno.mantraallgod.extra.AUTOPLAY", play);
                // The downloader always gets OVERWRITE false. The caller's overwrite flag only
                // decides, above, whether an existing file is reused.
                intent.putExtra("com.velteno.mantraallgod.extra.OVERWRITE", false);
                ArrayList<String> types = new ArrayList<>();
                types.add("text/html");
                intent.putStringArrayListExtra("com.velteno.mantraallgod.extra.UNACCEPTABLE_MIME_TYPES", types);
                startService(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Sends CANCEL only for an item in DOWNLOADING; QUEUED and all other states are left alone.
     * The status becomes CANCELLED only when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            final CacheItem.Status status = cache.getStatus(uri);
            if (status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.velteno.mantraallgod.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.velteno.mantraallgod.extra.FROM_URI", uri);
                startService(intent);
            }
        }
    }

    /**
     * Returns false and does nothing when the uri is empty, caching is disabled or the item is not
     * marked cached. Otherwise it returns true at once, before the delete finishes, and the result
     * is reported later by broadcast.
     */
    public final boolean deleteCached(final String uri) {
        if (cache == null || uri == null || uri.length() <= 0 || !CachePreferences.isEnabled() || !cache.isCached(uri)) {
            return false;
        }

        final String path = cache.getPath(uri);
        if (path != null && path.length() > 0) {
            File f = new File(path);
            if (f.exists()) {
                // FileDeleter works through a callback. On success the entry is unmarked, set to
                // READY and DELETED is broadcast. On failure the entry stays cached and an ERROR
                // broadcast carries the message with the path.
                new FileDeleter(new FileDeleter.Callback() {
                    @Override
                    public void onDeleted(boolean successful) {
                        if (successful) {
                            cache.setCached(uri, false);
                            cache.setStatus(uri, CacheItem.Status.READY);
                            broadcastDeleted(uri, path);
                        } else {
                            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            } else {
                // The file is already gone, so the entry is unmarked and reset at once, and no
                // DELETED broadcast is sent.
                cache.setCached(uri, false);
                cache.setStatus(uri, CacheItem.Status.READY);
            }
        }
        return true;
    }

    @Override
    public final String getCacheFolder() {
        // The delegating getters return empty values ("", an empty item, false, NONE) whenever the
        // map is null, for example after onDestroy.
        return cache != null ? cache.getCacheFolder() : "";
    }

    @Override
    public final CacheItem getItem(String fileName) {
        return cache != null ? cache.getItem(fileName) : CacheItem.createEmpty();
    }

    @Override
    public final boolean contains(String fileName) {
        return cache != null && cache.contains(fileName);
    }

    @Override
    public final boolean isCached(String fileName) {
        return cache != null && cache.isCached(fileName);
    }

    @Override
    public final void setCached(String fileName, boolean cached) {
        // The delegating setters do nothing while the map is null.
        if (cache != null) {
            cache.setCached(fileName, cached);
        }
    }

    @Override
    public final void setProgress(String fileName, int progress) {
        if (cache != null) {
            cache.setProgress(fileName, progress);
        }
    }

    @Override
    public final CacheItem.Status getStatus(String fileName) {
        if (cache != null) {
            return cache.getStatus(fileName);
        }
        return CacheItem.Status.NONE;
    }

    @Override
    public final void setStatus(String fileName, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(fileName, status);
        }
    }

    @Override
    public final void setProgressStatus(String fileName, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgressStatus(fileName, progress, status);
        }
    }

    @Override
    public final void setPath(String fileName, String path) {
        if (cache != null) {
            cache.setPath(fileName, path);
        }
    }

    @Override
    public final String getPath(String fileName) {
        return cache != null ? cache.getPath(fileName) : "";
    }

    @Override
    public final String getLocalName(String fileName) {
        return cache != null ? cache.getLocalName(fileName) : "";
    }

    @Override
    public final String createPath(String fileName) {
        return cache != null ? cache.createPath(fileName) : "";
    }

    @Override
    public final void setStatusListener(StatusListener listener) {
        // Stored here rather than on the map, because the map's listener is the broadcasting
        // wrapper and the map itself can be replaced by a load.
        this.listener = listener;
    }

    /**
     * Unregisters the three receivers and clears the in-flight names. It then asks for a save of
     * the loaded cache and finally detaches and drops the map.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingName = "";
        }

        // The saver receiver is already unregistered, so this save starts but this instance never
        // handles its result. When loadedName is empty, saveCache does nothing.
        saveCache(loadedName);

        if (cache != null) {
            // Detaches the wrapper so the map stops calling back into this destroyed service.
            cache.setStatusListener(null);
        }
        cache = null;
    }

    // -------------------------- BIND CODE ------------------------------------------------------

    @Override
    public IBinder onBind(Intent intent) {
        // Binding hands out a ServiceBinder around this service, so clients call its public
        // methods directly rather than through intents.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    // -------------------------- BROADCASTERS ---------------------------------------------------

    final void broadcastDownloading(String fileName, String path) {
        // Restates the downloader's progress under this service's own action, with the uri in
        // FROM_URI and the target in TO_PATH.
        Intent intent = new Intent();
        intent.setAction("com.velteno.mantraallgod.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velteno.mantraallgod.extra.FROM_URI", fileName);
        intent.putExtra("com.velteno.mantraallgod.extra.TO_PATH", path);
        sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fileName, String path, boolean play) {
        Intent intent = new Intent();
        intent.setAction("com.velteno.mantraallgod.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velteno.mantraallgod.extra.FROM_URI", fileName);
        intent.putExtra("com.velteno.mantraallgod.extra.TO_PATH", path);
        intent.putExtra("com.velteno.mantraallgod.extra.AUTOPLAY", play);
        sendBroadcast(intent);
    }

    final void broadcastStatusChange(String fileName, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.velteno.mantraallgod.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status goes out as its enum name string, with the item under FILE.
        intent.putExtra("com.velteno.mantraallgod.extra.STATUS", status.name());
        intent.putExtra("com.velteno.mantraallgod.extra.FILE", fileName);
        sendBroadcast(intent);
    }

    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.velteno.mantraallgod.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velteno.mantraallgod.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.velteno.mantraallgod.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velteno.mantraallgod.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.velteno.mantraallgod.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velteno.mantraallgod.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    final void broadcastDeleted(String fileName, String path) {
        Intent intent = new Intent();
        intent.setAction("com.velteno.mantraallgod.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velteno.mantraallgod.extra.FROM_URI", fileName);
        intent.putExtra("com.velteno.mantraallgod.extra.TO_PATH", path);
        sendBroadcast(intent);
    }

    final void broadcastError() {
        // All three error broadcasts share the ERROR action. This one sends an empty FILE,
        // broadcastErrorFile names the file, and broadcastErrorMessage adds ERROR_MESSAGE.
        Intent intent = new Intent();
        intent.setAction("com.velteno.mantraallgod.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velteno.mantraallgod.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void broadcastErrorFile(String file) {
        Intent intent = new Intent();
        intent.setAction("com.velteno.mantraallgod.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velteno.mantraallgod.extra.FILE", file);
        sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.velteno.mantraallgod.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velteno.mantraallgod.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.velteno.mantraallgod.extra.FILE", file);
        sendBroadcast(intent);
    }

    /**
     * Turns downloader results into map updates and this service's own broadcasts. Results for a
     * uri the current map does not contain are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // DOWNLOADING is tested by a separate if ahead of the chain below. An intent has one
            // action, so at most one branch runs.
            if ("com.velteno.mantraallgod.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.velteno.mantraallgod.extra.FROM_URI");
                if (from != null && from.length() > 0 && cache.contains(from)) {
                    String to = intent.getStringExtra("com.velteno.mantraallgod.extra.TO_PATH");
                    cache.setStatus(from, CacheItem.Status.DOWNLOADING);
                    broadcastDownloading(from, to);
                }
            }

            if ("com.velteno.mantraallgod.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.velteno.mantraallgod.extra.FROM_URI");
                if (from != null && from.length() > 0 && cache.contains(from)) {
                    String to = intent.getStringExtra("com.velteno.mantraallgod.extra.TO_PATH");
                    // The item is marked cached before its status changes, so a listener woken by
                    // DOWNLOADED already finds it cached.
                    cache.setCached(from, true);
                    cache.setStatus(from, CacheItem.Status.DOWNLOADED);
                    boolean play = intent.getBooleanExtra("com.velteno.mantraallgod.extra.AUTOPLAY", false);
                    broadcastDownloaded(from, to, play);
                }
            } else if ("com.velteno.mantraallgod.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.velteno.mantraallgod.extra.FROM_URI");
                if (from != null && from.length() > 0 && cache.contains(from)) {
                    // Cancellation only updates the status; it sends no broadcast of its own here.
                    cache.setStatus(from, CacheItem.Status.CANCELLED);
                }
            } else if ("com.velteno.mantraallgod.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.velteno.mantraallgod.extra.FROM_URI");
                if (from != null && from.length() > 0 && cache.contains(from)) {
                    cache.setStatus(from, CacheItem.Status.ERROR);
                    String error = intent.getStringExtra("com.velteno.mantraallgod.extra.ERROR_MESSAGE");
                    // An ERROR with a non-empty message is forwarded with that message; otherwise
                    // a bare ERROR with an empty FILE is sent.
                    if (error != null && error.length() > 0) {
                        broadcastErrorMessage(from, error);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * SAVED, CANCELLED and ERROR for the name in savingName all end the save and start any waiting
     * load, so a failed or cancelled save still completes a requestCache switch. Broadcasts for
     * other names are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.velteno.mantraallgod.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.velteno.mantraallgod.extra.FILENAME");
                if (fileName != null && fileName.equals(savingName)) {
                    broadcastSaved(fileName);
                    saving = false;
                    savingName = "";
                    if (pendingName != null && pendingName.length() > 0) {
                        // loadCache clears pendingName itself when it starts the load. The reset
                        // after it also covers the case where loadCache skipped because that file
                        // was already loading.
                        loadCache(pendingName);
                        pendingName = "";
                    }
                }
            } else if ("com.velteno.mantraallgod.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.velteno.mantraallgod.extra.FILENAME");
                if (fileName != null && fileName.equals(savingName)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingName = "";
                    if (pendingName != null && pendingName.length() > 0) {
                        loadCache(pendingName);
                        pendingName = "";
                    }
                }
            } else if ("com.velteno.mantraallgod.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.velteno.mantraallgod.extra.FILENAME");
                if (fileName != null && fileName.equals(savingName)) {
                    broadcastError();
                    saving = false;
                    savingName = "";
                    if (pendingName != null && pendingName.length() > 0) {
                        loadCache(pendingName);
                        pendingName = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED for the file in loadingName replaces the whole map and records it as loaded.
     * CANCELLED and ERROR only clear the in-flight state and keep the previous map and loadedName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.velteno.mantraallgod.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.velteno.mantraallgod.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingName)) {
                    loadedName = fileName;
                    // The old map is dropped without a save; requestCache saves it before asking
                    // for a different file.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.velteno.mantraallgod.extra.AUDIO_CACHE");
                    if (fileName.equals(pendingName)) {
                        pendingName = "";
                    }
                    // Attaches the same broadcasting wrapper as onCreate, so status changes in the
                    // new map keep reaching broadcasts and the external listener.
                    cache.setStatusListener(new StatusListener() {
                        @Override
                        public final void onStatusChanged(String fileName, CacheItem.Status status) {
                            broadcastStatusChange(fileName, status);
                            if (listener != null) {
                                listener.onStatusChanged(fileName, status);
                            }
                        }
                    });
                    broadcastLoaded(fileName);
                    // The load counts as in flight until after LOADED is broadcast, and clearing
                    // loadingName lets the same file be loaded again later.
                    loading = false;
                    loadingName = "";
                }
            } else if ("com.velteno.mantraallgod.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.velteno.mantraallgod.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingName)) {
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingName = "";
                }
            } else if ("com.velteno.mantraallgod.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.velteno.mantraallgod.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingName)) {
                    broadcastError();
                    loading = false;
                    loadingName = "";
                }
            }
        }
    }
}
