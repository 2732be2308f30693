/*
 * Runs playlist work that arrives as intents on one background worker thread: loading a saved
 * playlist from a file, expanding the current playlist with track data from string-array
 * resources, and saving it back to a file. Each step writes its progress as a status name into
 * private shared preferences, so the static helpers can read the state from any context without a
 * reference to the service. Each step also reports its outcome by broadcast, with extras carrying
 * the filename, status or playlist id. The loaded or expanded playlist lives in a static field
 * shared with callers through getPlaylist and setPlaylist. A cancel intent is handled in
 * onStartCommand on the calling thread, which sets a flag and cancels the active loader or
 * expander; the worker checks these after loading and around expanding.
 */
package com.mivorio.dev662530.app757573;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio276274_PlaylistManager extends IntentService {
    /**
     * Last status passed to updateStatus. It is volatile because the worker thread writes it and
     * onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Loader of the current load or save, replaced on each one. It is published here so that
     * onStartCommand and onDestroy can mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent, and nothing in this class clears it. Any later load or expand
     * handled by the same instance therefore ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Shared by every instance and by callers. It is set by a successful load, by an expansion, or
     * by setPlaylist, and it is read by the expand and save actions.
     */
    private static Playlist currentPlaylist;
    
    public Audio276274_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio276274_PlaylistManager");
    }

    static Playlist getPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * Returns the playlist only when the file loads without failure and is not too old; otherwise
     * it returns null. STALE, NOT_FOUND or ERROR_LOADING explain why. Example: with maxAgeMillis
     * 86,400,000 and a timestamp 30 hours before the request, ageMillis is 108,000,000, so the
     * result is STALE and the file is never read. A maxAgeMillis of zero or less turns the age
     * check off.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistLoader();
        
        if (loader != null)
        {
            try {
                // Age is measured from the moment the request started, not from after the load.
                long beforeLoadTime = System.currentTimeMillis();
                loader.load(this, filename);
                
                // A loader that was cancelled without failing falls through with no status change.
                // The cancel check in onHandleIntent then replaces LOADING.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long lastModified = loader.timestamp;
                    long ageMillis = (beforeLoadTime - lastModified);
                    // A saved playlist older than maxAgeMillis (or dated in the future) is stale
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
                    {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        // Contents are read only after the age check passes, so stale files cost
                        // no read.
                        playlist = loader.read(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fileNotFound) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND rather than ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    /**
     * Reads the status that updateStatus persisted, so it works even when no service instance is
     * running. It returns UNKNOWN if nothing was ever stored. valueOf throws if the stored text is
     * not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper activity)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        // Preference file name and key must match those written in updateStatus.
        SharedPreferences sp = activity.getSharedPreferences("com.mivorio.dev662530.app757573.Audio276274.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }

    /**
     * Lets callers supply the playlist that a later expand or save request works on.
     */
    static void setPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    /**
     * A null playlist, or a null or empty filename, ends in ERROR_SAVING and an error broadcast; a
     * null filename is left out of that broadcast. Otherwise the playlist is written through a
     * loader that wraps it, and PLAYLIST_SAVED is broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before writing so that onDestroy lets the write finish instead of
        // cancelling the loader. onStartCommand's cancel still marks it, because that path does
        // not check status.
        updateStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;
        
        try {
            loader.save(Audio276274_PlaylistManager.this, filename);
            updateStatus(PlaylistStatus.SAVED);
            
            Intent i = new Intent();
            i.setAction("com.mivorio.dev662530.app757573.Audio276274.PlaylistManager.broadcast.PLAYLIST_SAVED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(i);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Updates both the field and the stored name. commit writes synchronously, so getStatus
     * readers see the new status before any broadcast that follows.
     */
    private void updateStatus(PlaylistStatus status)
    {
        this.status = status;
        
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev662530.app757573.Audio276274.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Reads the status field, so callers set the failure status with updateStatus first. Null
     * filename or id extras are omitted.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev662530.app757573.Audio276274.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(i);
    }
    
    /**
     * Status-based checks read the persisted value, so they can run from any context.
     */
    static boolean isExpanding(ContextWrapper activity)
    {
        return (getStatus(activity) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper activity)
    {
        PlaylistStatus status = getStatus(activity);
        // EXPANDING counts as loading here.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper activity)
    {
        PlaylistStatus status = getStatus(activity);
        // EXPANDING counts as saving here too.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Uses the in-memory status of this instance, not the stored preference.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                // Cancel any load in progress. Saves are always allowed to finish
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        
        // The expander is cancelled whatever the status is.
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        
        // IntentService's onDestroy stops the worker's looper.
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the extras are read, so isLoading is true for the whole
                // request.
                updateStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A value of zero or less disables the staleness check in loadPlaylist.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); //24 hours by default
                
                Playlist playlist;
                if (filename != null && !"".equals(filename))
                    playlist = loadPlaylist(filename, maxAgeMillis);
                else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                // Cancel is checked after loading, so a playlist read before a cancel is discarded
                // and never stored.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    // Cancelled
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction("com.mivorio.dev662530.app757573.Audio276274.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before sending, so receivers can fetch it with getPlaylist. The
                        // status stays FRESH from loadPlaylist.
                        currentPlaylist = playlist;
                        i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(i);
                    }
                } else {
                    // STATUS tells receivers why nothing loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent intent_notloaded = new Intent();
                    intent_notloaded.setAction("com.mivorio.dev662530.app757573.Audio276274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intent_notloaded.addCategory(Intent.CATEGORY_DEFAULT);
                    intent_notloaded.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS", status.name());
                    intent_notloaded.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent_notloaded);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                // Expands whatever the last load, expansion or setPlaylist left in the static
                // field.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is captured so that error broadcasts name the playlist that was being
                // expanded.
                String currentPlaylistId = playlist.id;

                // Each id defaults to 0. getStringArray throws Resources.NotFoundException for an
                // id that does not exist, so callers must pass all four.
                int namesResId = intent.getIntExtra(EXTRA_NAMES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename blocks the save. A null filename with the flag set still
                // calls savePlaylist, which ends in ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                
                Playlist expandedPlaylist = null;
                // A cancel received before expansion starts skips the resource reads entirely.
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // A new expander is published in the field so that a cancel or onDestroy
                        // can stop it. The creator, info, annotation and image of the source are
                        // copied onto it.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] names = res.getStringArray(namesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] types = res.getStringArray(typesResId);

                            expander.creator = playlist.creator;
                            expander.info = playlist.info;
                            expander.annotation = playlist.annotation;
                            expander.image = playlist.image;

                            expandedPlaylist = expander.expand(names, titles, descriptions, types).build();
                        }
                    }
                }
                
                // A cancel during expansion discards the result even when build returned one.
                if (expander != null && expander.isCancelled()) {
                    // Cancelled
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    // EXPANDED is stored and broadcast before any save. An optional save then
                    // moves the status to SAVING, and then to SAVED or ERROR_SAVING.
                    updateStatus(PlaylistStatus.EXPANDED);

                    if (expandedPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction("com.mivorio.dev662530.app757573.Audio276274.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before sending, so receivers calling getPlaylist get the
                        // expanded version.
                        currentPlaylist = expandedPlaylist;
                        i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        sendBroadcast(i);
                    }
                    
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the static playlist. savePlaylist sets SAVING again and changes it to
                // ERROR_SAVING for a null playlist or a null or empty filename.
                updateStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while the worker may be busy, so cancellation takes effect
        // during a running load or expand rather than waiting in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            
            if (expander != null)
                expander.cancel();
            
            // stopSelf asks the service to stop, which leads to onDestroy.
            this.stopSelf();
        }
        
        // The cancel intent is still passed on and queued, and the cancel branch of onHandleIntent
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Action strings that client intents must carry to be dispatched by onHandleIntent.
     */
    private final static String ACTION_LOAD = "com.mivorio.dev662530.app757573.Audio276274.PlaylistManager.action.LOAD";
    private final static String ACTION_EXPAND = "com.mivorio.dev662530.app757573.Audio276274.PlaylistManager.action.EXPAND";
    private final static String ACTION_SAVE = "com.mivorio.dev662530.app757573.Audio276274.PlaylistManager.action.SAVE";
    private final static String ACTION_CANCEL = "com.mivorio.dev662530.app757573.Audio276274.PlaylistManager.action.CANCEL";
    
    private final static String EXTRA_FILENAME = "com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev662530.app757573.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The key text ends in FILES_RES_ID, so clients must put the names array id under that exact
     * key.
     */
    private final static String EXTRA_NAMES_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev662530.app757573.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
