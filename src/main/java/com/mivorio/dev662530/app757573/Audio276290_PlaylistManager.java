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
 * IntentService that runs LOAD, EXPAND and SAVE requests one at a time on a worker thread, while
 * CANCEL is acted on at once in onStartCommand. Each status change is written to SharedPreferences
 * so the static is/getStatus queries can read it from other components.
 */
public class Audio276290_PlaylistManager
        extends IntentService
{
    private volatile Playlist.PlaylistLoader loader;            // The playlist loader instance used to load and save the current playlist.
    private volatile Playlist.PlaylistExpander expander;        // The playlist expander instance used to expand the current playlist.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // The current status of the playlist.
    private volatile boolean cancelled;                         // true if a cancellation request is made, otherwise false.

    //
    // The currently loaded (and expanded) playlist.
    //
    private static Playlist currentPlaylist;

    //
    // Constructs a new instance.
    //
    public Audio276290_PlaylistManager() {
        // The name is used for the worker thread.
        super("Audio276290_PlaylistManager");
    }

    /**
     * Gets the currently loaded playlist.
     * @return the currently loaded playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Loads a playlist file.
     * @param filename the name of the file to load
     * @param maxAge the maximum age in milliseconds (0 or less accepts any age)
     * @return the playlist loaded, or null if the playlist wasn't loaded successfully
     */
    private Playlist loadPlaylistFile(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before loading, so a file modified during the load gets a
                // negative age and is treated as stale unless maxAge is 0 or less.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null without changing the status, so it stays LOADING. A
                // failed one sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // With the default maxAge of 86400000 (24 hours), a file changed 2 hours ago
                    // (age 7200000) is accepted, while one changed 25 hours ago (90000000) is
                    // STALE. A future timestamp gives a negative age and is also STALE.
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        // File is stale
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                // File not found
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Gets the stored value of the status.
     * @param context the context
     * @return the current status value.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preference file name and the "STATUS" key must match those written in setStatus.
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev662530.app757573.Audio276290.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // valueOf throws on a stored name that is not a PlaylistStatus constant, so
                // renaming a constant breaks reading a value saved earlier.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Sets the currently loaded playlist.
     * @param playlist the playlist to set.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the given playlist to the specified file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips saving and ends in ERROR_SAVING.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast that the playlist has been saved
                    Intent msg = new Intent();
                    msg.setAction("com.mivorio.dev662530.app757573.Audio276290.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(msg);
                    // Returning here is what keeps a successful save from also sending the error
                    // broadcast below.
                    return;
                } catch (IOException e) {
                    // An IOException falls through to ERROR_SAVING and the error broadcast.
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the current status of the playlist.
     * @param status the status of the playlist.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads it for the STATUS extra.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app757573.Audio276290.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so getStatus already sees the new value when a
                // broadcast that follows is sent.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error.
     * @param filename the associated filename to include in the broadcast extras, or null if no filename is included.
     * @param playlistId the associated playlist ID to include in the broadcast extras, or null if no playlist ID is included.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent msg = new Intent();
        msg.setAction("com.mivorio.dev662530.app757573.Audio276290.PlaylistManager.broadcast.ERROR");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must call setStatus before this so the extra carries the reason for the error.
        msg.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            msg.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            msg.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(msg);
    }

    /**
     * Gets a value indicating if the playlist is currently being expanded.
     * @param context the context
     * @return true if it is currently expanding the playlist, otherwise false.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets a value indicating whether the service is currently loading or expanding the current
     * playlist.
     * @param context the context (not null).
     * @return true if it is currently loading or expanding the current playlist, otherwise false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Gets a value indicating whether the service is currently saving or expanding the current
     * playlist.
     * @param context the context (not null).
     * @return true if it is currently saving or expanding the current playlist, otherwise false.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Called when the service is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Called when the service is being destroyed.
     */
    @Override
    public void onDestroy() {
        // Cancel a running loader operation (if it's not currently saving)
        if (status != PlaylistStatus.SAVING && (loader != null) && (loader.isPending() || loader.isRunning())) {
            // The state is set directly, and loader.save is not interrupted.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Cancel any pending or running expand operation
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles an operation, i.e. an intent previously sent to the IntentService.
     * Invoked within a background thread.
     * @param intent the Intent containing the request.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev662530.app757573.Audio276290.PlaylistManager.action.LOAD".equals(action)) {
                // Loads a playlist from the specified filename
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME");
                long maxAge = intent.getLongExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylistFile(filename, maxAge);
                    // CANCEL sets these flags from the main thread while this worker runs. If any
                    // of them is set, the loaded playlist is dropped and currentPlaylist keeps its
                    // old value.
                    if (!cancelled && ((loader == null) || !loader.isCancelled()) &&
                            ((expander == null) || !expander.isCancelled())) {
                        if (playlist != null) {
                            // Broadcast that the playlist has been loaded
                            if (playlist != null) {
                                Intent msg = new Intent();
                                msg.setAction("com.mivorio.dev662530.app757573.Audio276290.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                msg.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast is sent, so
                                // receivers calling getCurrentPlaylist get the new playlist.
                                currentPlaylist = playlist;
                                msg.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(msg);
                            }
                        } else {
                            // Broadcast that the playlist was not loaded
                            Intent msg = new Intent();
                            msg.setAction("com.mivorio.dev662530.app757573.Audio276290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            // STATUS tells why nothing was loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            msg.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS", status.name());
                            msg.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(msg);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A missing or empty filename is reported as a load error without touching any
                    // file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev662530.app757573.Audio276290.PlaylistManager.action.EXPAND".equals(action)) {
                // Expands the playlist with the entries from the given resource arrays.
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the playlist that was loaded or expanded last. With
                // none loaded, it ends in ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Callers must supply all four resource IDs. A missing extra yields 0, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int filesResID = intent.getIntExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResID = intent.getIntExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResID = intent.getIntExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResID = intent.getIntExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpand = (!"".equals(filename) &&
                            intent.getBooleanExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in a field so that onStartCommand and onDestroy can cancel a
                            // running expansion.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);
                                Playlist.PlaylistExpander playlistExpander = expander;
                                // These properties are copied from the base playlist so that the
                                // expanded playlist keeps them.
                                playlistExpander.creator = playlist.creator;
                                playlistExpander.info = playlist.info;
                                playlistExpander.annotation = playlist.annotation;
                                playlistExpander.image = playlist.image;
                                expandedPlaylist = playlistExpander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // Cancellation is checked after build, so a finished expansion is thrown away
                    // and currentPlaylist is not replaced.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            // Broadcast that the playlist has been expanded
                            Intent msg = new Intent();
                            msg.setAction("com.mivorio.dev662530.app757573.Audio276290.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            msg.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(msg);
                        }

                        if (saveAfterExpand) {
                            // The status moves from EXPANDED to SAVING, then to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev662530.app757573.Audio276290.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME");
                // With no current playlist, this ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev662530.app757573.Audio276290.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelled inside onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while earlier
     * work is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ("com.mivorio.dev662530.app757573.Audio276290.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() with no start ID ends the service, so intents still queued are not
            // handled.
            stopSelf();
        }
        // CANCEL is queued too and does nothing in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
