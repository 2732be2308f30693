package com.mivorio.dev662530.app757573;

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
 * Service that holds the audio cache and coordinates downloading, deleting,
 * loading and saving of cached audio files.
 */
public class AudioCacheService extends Service implements CacheSession {

    public static final String ACTION_START = "com.mivorio.dev662530.app757573.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.mivorio.dev662530.app757573.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.mivorio.dev662530.app757573.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.mivorio.dev662530.app757573.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.mivorio.dev662530.app757573.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.mivorio.dev662530.app757573.AudioCache.action.DELETE";

    /**
     * This is used by ACTION_SAVE_CACHE and ACTION_LOAD_CACHE when no FILENAME extra is given.
     */
    private static final String DEFAULT_FILENAME = "com.mivorio.dev662530.app757573_cache.dat";

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    private boolean saving;
    private boolean loading;
    /**
     * An empty string means no cache is loaded. requestSave and onDestroy both test for this.
     */
    private String loadedFilename = "";  // No cache loaded
    private String loadingFilename;
    private String savingFilename;
    /**
     * This names a load waiting for the current save to finish. An empty string means none is
     * waiting.
     */
    private String pendingFilename = "";
    private CacheStatusListener listener;

    private CacheSession cache = new AudioCacheMap();

    private final Handler handler = new Handler();

    private void saveCache(String filename) {
        if (filename == null || filename.length() <= 0) {
            // no file to save to
            return;
        }
        if (cache == null) {
            // no cache
            return;
        }
        // Only a repeat save to the same filename is skipped. A save to another filename while one
        // is running replaces savingFilename, so the earlier save's result is then ignored.
        if (filename.equals(savingFilename)) {
            // already saving to same place
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The cast requires cache to be an AudioCacheMap. The loader hands the map back through
        // getParcelableExtra with the same extra key.
        intent.putExtra("com.mivorio.dev662530.app757573.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        intent.putExtra("com.mivorio.dev662530.app757573.extra.FILENAME", filename);

        // Flag that we're in the process of saving
        saving = true;
        savingFilename = filename;

        // Start saver
        startService(intent);
    }


    @Override
    public final CacheItem getItem(String url) {
        // cache is null after onDestroy. From then on, every query returns an empty or default
        // value instead of reaching a map.
        return cache != null ? cache.getItem(url) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath() {
        return cache != null ? cache.getCacheDirPath() : "";
    }

    @Override
    public final void setListener(CacheStatusListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String fromUrl, int progress) {
        if (cache != null) {
            cache.setProgress(fromUrl, progress);
        }
    }

    @Override
    public final void setProgressAndStatus(String fromUrl, int progress, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setProgressAndStatus(fromUrl, progress, status);
        }
    }


    @Override
    public final void setStatus(String fromUrl, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(fromUrl, status);
        }
    }

    @Override
    public final void setPath(String fromUrl, String path) {
        if (cache != null) {
            cache.setPath(fromUrl, path);
        }
    }

    @Override
    public final void setComplete(String fromUrl, boolean complete) {
        if (cache != null) {
            cache.setComplete(fromUrl, complete);
        }
    }


    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev662530.app757573.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.FROM_URI");
                // Broadcasts for URLs not in the current cache are dropped. This includes items
                // left over from a cache that has since been replaced by a load.
                if (url != null && url.length() > 0 && cache.hasItem(url)) {
                    String filePath = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.TO_PATH");

                    cache.setStatus(url, CacheItem.CacheState.DOWNLOADING);

                    Intent broadcast = new Intent();
                    broadcast.setAction(FILE_DOWNLOADING);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", url);
                    broadcast.putExtra("com.mivorio.dev662530.app757573.extra.TO_PATH", filePath);
                    sendBroadcast(broadcast);
                }
            }

            if ("com.mivorio.dev662530.app757573.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.FROM_URI");
                if (url != null && url.length() > 0 && cache.hasItem(url)) {
                    String filePath = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.TO_PATH");

                    // The complete flag is set before the status moves to DOWNLOADED. Code
                    // reacting to that status change therefore finds the item already complete.
                    cache.setComplete(url, true);
                    cache.setStatus(url, CacheItem.CacheState.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev662530.app757573.extra.AUTOPLAY", false);

                    Intent broadcast = new Intent();
                    broadcast.setAction(FILE_DOWNLOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", url);
                    broadcast.putExtra("com.mivorio.dev662530.app757573.extra.TO_PATH", filePath);
                    broadcast.putExtra("com.mivorio.dev662530.app757573.extra.AUTOPLAY", autoplay);
                    sendBroadcast(broadcast);
                }

            } else if ("com.mivorio.dev662530.app757573.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.FROM_URI");
                if (url != null && url.length() > 0 && cache.hasItem(url)) {
                    cache.setStatus(url, CacheItem.CacheState.CANCELLED);
                }
            } else if ("com.mivorio.dev662530.app757573.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.FROM_URI");
                if (url != null && url.length() > 0 && cache.hasItem(url)) {
                    cache.setStatus(url, CacheItem.CacheState.ERROR);

                    String fileOrMessage = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.ERROR_MESSAGE");
                    // A message from the downloader is forwarded in the FILE extra. Without one,
                    // the generic error with an empty FILE is sent instead.
                    if (fileOrMessage != null && fileOrMessage.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(CACHE_ERROR);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev662530.app757573.extra.FILE", fileOrMessage);
                        sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev662530.app757573.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.FILENAME");
                // Results for any file other than the one being saved are ignored. This matters
                // because a save to a second filename replaces savingFilename while the first is
                // still running.
                if (filename != null && filename.equals(savingFilename)) {
                    // Notify those who care that we've saved the cache
                    Intent broadcast = new Intent();
                    broadcast.setAction(CACHE_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev662530.app757573.extra.FILENAME", filename);
                    sendBroadcast(broadcast);

                    // Clear state
                    saving = false;
                    savingFilename = "";

                    // If a load is pending for a different file, start it now
                    if (pendingFilename != null && pendingFilename.length() > 0) {

                        // The saving flags are cleared before this call, so the pending load
                        // starts with no save marked in progress. loadCache already clears
                        // pendingFilename when it matches. The reset after it also covers the case
                        // where loadCache returned early without starting anything.
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.mivorio.dev662530.app757573.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Tell the user we've been cancelled
                    broadcastCancelled(filename);

                    // The saver should have cancelled itself
                    // Clear flags anyway
                    saving = false;
                    savingFilename = "";

                    // If a load is pending for a different file, start it now
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.mivorio.dev662530.app757573.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Tell the user about the error we received
                    broadcastError();

                    // The saver should have cancelled itself
                    // Clear flags anyway
                    saving = false;
                    savingFilename = "";

                    // If a load is pending for a different file, start it now
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev662530.app757573.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.FILENAME");
                // Only a result for the file currently being loaded is accepted. If a second
                // loadCache for another file replaced loadingFilename, the earlier loader's result
                // is ignored here.
                if (filename != null && filename.equals(loadingFilename)) {
                    loadedFilename = filename;
                    // The loaded map replaces the current cache object outright. Any status set on
                    // the old map since the load started is dropped. The new map has no listener
                    // yet, which is why one is attached below.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev662530.app757573.extra.AUDIO_CACHE");
                    if (filename.equals(pendingFilename)) {
                        pendingFilename = "";
                    }
                    // Send listening event for new cache
                    cache.setListener(new CacheStatusListener() {
                        @Override
                        public void onStatusChanged(String url, CacheItem.CacheState status) {
                            // Send Intent for others
                            broadcastStatus(url, status);
                            // Send event for listener, if any
                            if (listener != null) {
                                listener.onStatusChanged(url, status);
                            }
                        }
                    });

                    // Notify those who care that we've loaded the cache
                    Intent broadcast = new Intent();
                    broadcast.setAction(CACHE_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev662530.app757573.extra.FILENAME", filename);
                    sendBroadcast(broadcast);

                    // Clear flags
                    loading = false;
                    loadingFilename = "";
                }
            }
            else if ("com.mivorio.dev662530.app757573.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    // Tell the user we've been cancelled
                    broadcastCancelled(filename);

                    // The loader should have cancelled itself
                    // Clear flags anyway
                    loading = false;
                    loadingFilename = "";
                }
            }
            else if ("com.mivorio.dev662530.app757573.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    // Tell the user about the error we received
                    broadcastError();

                    // The loader should have cancelled itself
                    // Clear flags anyway
                    loading = false;
                    loadingFilename = "";
                }
            }
        }
    }


    /**
     * Called when the service is created.
     * <p/>
     * Sets up the cache and registers the receivers for downloader, saver and loader messages.
     */
    @Override
    public void onCreate() {

        // Initialize the cache, if necessary
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            // EMPTY is compared by identity, so only that exact shared instance gets replaced.
            cache = new AudioCacheMap();
        }

        // Send listening event for new cache
        cache.setListener(new CacheStatusListener() {
            @Override
            public void onStatusChanged(String url, CacheItem.CacheState status) {
                // Send Intent for others
                broadcastStatus(url, status);
                // Send event for listener, if any
                if (listener != null) {
                    listener.onStatusChanged(url, status);
                }
            }
        });

        // Register for messages
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app757573.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev662530.app757573.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev662530.app757573.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev662530.app757573.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver  = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }
        // Register for messages
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app757573.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev662530.app757573.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev662530.app757573.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);

                // Clear saving flags
                saving = false;
                savingFilename = "";
            }
        }
        // Register for messages
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app757573.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev662530.app757573.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev662530.app757573.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);

                // Clear loading flags
                loading = false;
                loadingFilename = "";
            }
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 the exported flag can be given. Not exported means the receivers only get
        // broadcasts from this app or the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Clean up all resources and receivers
     */
    @Override
    public void onDestroy() {

        // Release stuff
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;

            // Clear saving flags
            saving = false;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            // Clear loading flags
            loading = false;
            loadingFilename = "";
        }

        // If there is a loaded cache, save it now, so that it doesn't get lost
        saveCache(loadedFilename);

        // Get rid of the cache listener
        if (cache != null) {
            // The listener is detached before the map is dropped, so a map still referenced
            // elsewhere no longer broadcasts through this service.
            cache.setListener((CacheStatusListener) null);
        }

        cache = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is created for every bind, and each one refers to this service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after all had
        // unbound.
        return true;
    }


    /**
     * Handles the task requested by the given Intent.
     *
     * @param intent The Intent identifying the task to be performed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action. A null action throws here.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Nothing to do, the service is running
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = DEFAULT_FILENAME;
            }
            saveCache(filename);
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = DEFAULT_FILENAME;
            }
            loadCache(filename);
        }
        else if (action.equals(ACTION_SET_ITEM)) {
            // Not handled
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev662530.app757573.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev662530.app757573.extra.AUTOPLAY", false);
            download(fromUri, overwrite, autoplay);
        } else if (action.equals(ACTION_DELETE)) {
            String uriString = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.FROM_URI");
            deleteItem(uriString);
        }

        // If the process is killed, the service is not restarted until the next explicit start.
        return START_NOT_STICKY;
    }

    @Override
    public final boolean hasItem(String url) {
        return cache != null ? cache.hasItem(url) : false;
    }


    @Override
    public final boolean isCached(String uri) {
        return cache != null ? cache.isCached(uri) : false;
    }

    @Override
    public final CacheItem.CacheState getStatus(String uri) {
        return cache != null ? cache.getStatus(uri) : CacheItem.CacheState.NONE;
    }

    @Override
    public final String getFilePath(String uri) {
        return cache != null ? cache.getFilePath(uri) : "";
    }

    @Override
    public final String getPartialPath(String uri) {
        return cache != null ? cache.getPartialPath(uri) : "";
    }

    @Override
    public final String generateFileName(String uri) {
        return cache != null ? cache.generateFileName(uri) : "";
    }

    // Broadcasts
    public static final String CACHE_SAVED = "com.mivorio.dev662530.app757573.AudioCache.broadcast.SAVED";
    public static final String CACHE_LOADED = "com.mivorio.dev662530.app757573.AudioCache.broadcast.LOADED";
    public static final String CACHE_DELETED = "com.mivorio.dev662530.app757573.AudioCache.broadcast.DELETED";
    public static final String ALREADY_IN_CACHE = "com.mivorio.dev662530.app757573.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String FILE_DOWNLOADING = "com.mivorio.dev662530.app757573.AudioCache.broadcast.DOWNLOADING";
    public static final String FILE_DOWNLOADED = "com.mivorio.dev662530.app757573.AudioCache.broadcast.DOWNLOADED";
    public static final String FILE_CANCELLED = "com.mivorio.dev662530.app757573.AudioCache.broadcast.CANCELLED";
    public static final String CACHE_ERROR = "com.mivorio.dev662530.app757573.AudioCache.broadcast.ERROR";
    final static String STATUS_CHANGE = "com.mivorio.dev662530.app757573.AudioCache.broadcast.STATUS_CHANGE";


    /**
     * Starts downloading the given URI into the cache, unless it is already cached
     * and overwriting is not requested.
     *
     * @return true if the file was already cached or a download was started
     */
    public final boolean download(String uriString, boolean overwriteCache, boolean autoplay) {

        if (cache == null || uriString == null || uriString.length() <= 0) {
            // Nothing to do!
            return false;
        }

        // If the file is already cached and we're not permitted to overwrite,
        // we don't download.
        if (!overwriteCache && cache.isCached(uriString)) {
            // The cached flag is not trusted alone. If the file is gone from disk, control falls
            // through and the file is downloaded again.
            String filePath = cache.getFilePath(uriString);
            File file = new File(filePath);
            if (file.exists()) {
                cache.setStatus(uriString, CacheItem.CacheState.READY);
                Intent broadcast = new Intent();
                broadcast.setAction(ALREADY_IN_CACHE);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", uriString);
                broadcast.putExtra("com.mivorio.dev662530.app757573.extra.TO_PATH", filePath);
                broadcast.putExtra("com.mivorio.dev662530.app757573.extra.AUTOPLAY", autoplay);
                sendBroadcast(broadcast);
                return true;
            }
        }

        // Ensure that we can download
        if (!CachePreferences.isStorageAvailable()) {
            return false;
        }

        // QUEUED is set before the downloader starts. cancelDownload still sends a cancel request
        // for items in this state.
        cache.setStatus(uriString, CacheItem.CacheState.QUEUED);

        // Ensure that we have a directory where we can store our files
        String filesDir = cache.getCacheDirPath();
        File file = new File(filesDir);
        // The result is not checked: mkdirs returns false when the directory already exists.
        file.mkdirs();

        // Generate filename to store in our cache
        String fileName = cache.generateFileName(uriString);

        // Update our cache entry, so that we know where it will be stored
        cache.setPath(uriString, fileName);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", uriString);
        // setPath must run first, because the full target path is read back from the entry just
        // updated.
        intent.putExtra("com.mivorio.dev662530.app757573.extra.TO_PATH", cache.getFilePath(uriString));
        intent.putExtra("com.mivorio.dev662530.app757573.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev662530.app757573.extra.AUTOPLAY", autoplay);
        // The downloader always receives false here. overwriteCache only decides whether the
        // already-cached shortcut above is taken.
        intent.putExtra("com.mivorio.dev662530.app757573.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        // An HTML response is refused, so it is not stored as an audio file.
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.dev662530.app757573.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(intent);
        return true;
    }

    /**
     * Used to send a broadcast to the Activity in case of error
     * The error will not be associated with any particular cache URI
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction(CACHE_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE value marks an error that is not tied to any cache URI.
        broadcast.putExtra("com.mivorio.dev662530.app757573.extra.FILE", "");
        sendBroadcast(broadcast);
    }

    /**
     * Used to send a broadcast to the Activity with the latest status change
     *
     * @param filename the item whose status changed
     * @param status   the new status
     */
    final void broadcastStatus(String filename, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction(STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as the enum constant's name, so receivers must map it back by name.
        intent.putExtra("com.mivorio.dev662530.app757573.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev662530.app757573.extra.FILE", filename);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        // Notify those who care that loading or saving the cache was cancelled
        Intent broadcast = new Intent();
        broadcast.setAction(FILE_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev662530.app757573.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }

    /**
     * Despite the method name, this drives loading. With nothing loaded, the file is loaded at
     * once. If the same file is already loaded, nothing happens. If a different file is loaded,
     * the current one is saved first and the new one is kept in pendingFilename. The saver
     * receiver then starts that load on SAVED, CANCELLED or ERROR. The filename must not be null.
     */
    public final void requestSave(String filename) {


        if (filename.length() > 0) {
            // Store pending load request
            if (loadedFilename == null || loadedFilename.length() == 0) {
                // If there's no loaded cache, load this one immediately
                loadCache(filename);
            } else {
                if (filename.equals(loadedFilename)) {
                    // Request to load current loaded cache
                    // Pending is empty, since there is no pending load
                    pendingFilename = "";
                } else {
                    // Save the current cache first, the load follows once saving is done
                    pendingFilename = filename;
                    saveCache(loadedFilename);
                }
            }
        }
    }

    final void loadCache(String filename) {
        if (filename == null || filename.length() <= 0) {
            // no file to load from
            return;
        }
        if (cache == null) {
            // no cache
            return;
        }
        // A repeat load of the same file is skipped. A load of a different file replaces
        // loadingFilename, and the earlier load's result is then ignored.
        if (filename.equals(loadingFilename)) {
            // already loading from same place
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev662530.app757573.extra.FILENAME", filename);

        // Flag that we're in the process of loading
        loading = true;
        loadingFilename = filename;

        // Start loader
        startService(intent);

        // Reset pending filename, if appropriate
        if (filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    public final void cancelDownload(final String url) {

        if (cache == null || url == null || url.length() <= 0) {
            // Do nothing
            return;
        }

        CacheItem.CacheState status = cache.getStatus(url);

        if (status != CacheItem.CacheState.QUEUED &&
            status != CacheItem.CacheState.DOWNLOADING) {
            // We don't have a download to cancel
            return;
        }

        // A queued item may already have a downloader started, so it is asked to cancel as well.
        if (status == CacheItem.CacheState.QUEUED ||
            status == CacheItem.CacheState.DOWNLOADING) {
            // ask to cancel the file download.

            Intent broadcast = new Intent("com.mivorio.dev662530.app757573.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            broadcast.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", url);
            startService(broadcast);
        }


    }

    public final boolean deleteItem(final String uri) {

        if (cache == null || uri == null || uri.length() <= 0) {
            // Nothing to do
            return false;
        }

        // Now delete the file - make sure it exists
        if (CachePreferences.isStorageAvailable() && cache.isCached(uri)) {
            final String path = cache.getFilePath(uri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // Deletion runs asynchronously. The return value below only says a delete was
                    // attempted. The outcome arrives as a CACHE_DELETED or CACHE_ERROR broadcast.
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                if (cache != null) {
                                    // Flag it as no longer complete
                                    cache.setComplete(uri, false);
                                    // Set to bring back to default state, like it had just been added to the cache
                                    cache.setStatus(uri, CacheItem.CacheState.READY);
                                }

                                // Send a message out that this file was deleted.
                                Intent intent = new Intent();
                                intent.setAction(CACHE_DELETED);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", uri);
                                intent.putExtra("com.mivorio.dev662530.app757573.extra.TO_PATH", path);
                                sendBroadcast(intent);
                            } else {
                                // Failure!
                                String message = getString(R.string.unable_to_delete_file, path);
                                Intent intent = new Intent();
                                intent.setAction(CACHE_ERROR);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra("com.mivorio.dev662530.app757573.extra.ERROR_MESSAGE", message);
                                intent.putExtra("com.mivorio.dev662530.app757573.extra.FILE", uri);
                                sendBroadcast(intent);
                            }
                        }
                    }).execute(path);
                } else {
                    // Reset state to account for file missing
                    cache.setComplete(uri, false);
                    cache.setStatus(uri, CacheItem.CacheState.READY);
                }
            }
            // This returns true for any cached item, even when its path was empty and nothing was
            // deleted.
            return true;
        }
        return false;
    }
}
