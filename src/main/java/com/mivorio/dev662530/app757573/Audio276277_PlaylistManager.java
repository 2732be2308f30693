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
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. CANCEL
 * takes effect in onStartCommand instead. The status is mirrored into shared preferences so that
 * other components can read it through readStatus without a bound service.
 */
public class Audio276277_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and by readers of getCurrentPlaylist. Only a successful load or
     * expansion replaces it.
     */
    private static Playlist currentPlaylist;

    /**
     * The loader/saver for the playlist file. It is initialised when loading or saving a playlist.
     * If it is not null and it's loading or saving then its state can be set to CANCELLED to
     * request cancellation.
     */
    private volatile Playlist.PlaylistLoader storage;

    /**
     * The builder for creating a Playlist instance from the string array resources.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Flag to indicate that cancellation of the current operation has been requested.
     */
    private volatile boolean cancelled;

    /**
     * The current status, or the outcome of the last operation. It is also stored in the shared
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio276277_PlaylistManager() {
        super("Audio276277_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Loads a playlist xml file.
     * Sets the status to FRESH, STALE, NOT_FOUND or ERROR_LOADING depending on the outcome.
     *
     * @param pathName the path name of the playlist file; this is used for loading and storing the
     *                 file.
     * @param maxAge   if greater than 0ms then include a age limit for the file and set status to
     *                 STALE; null will be returned if the file is stale.
     * @return null if the file has failed to load or is stale.
     */
    private Playlist loadPlaylist(final String pathName, final long maxAge) {
        // Stays null unless the file was read, so STALE, NOT_FOUND, an I/O error or a cancelled or
        // failed loader all return null.
        Playlist playlist = null;
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // The time is taken before loading, so the file's age is measured from when the
                // request started.
                long now = System.currentTimeMillis();
                storage.load(this, pathName);
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    long diff = now - storage.timestamp;
                    // The file must be between 0 and maxAge ms old. With maxAge 86400000 a file 2
                    // hours old has diff 7200000 and is FRESH. A negative diff, meaning a file
                    // dated in the future, counts as STALE unless maxAge is 0 or less, which
                    // disables the age check.
                    if (maxAge <= 0 || (diff >= 0 && diff <= maxAge)) {
                        playlist = storage.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus last committed, or UNKNOWN if none has been stored.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                "com.mivorio.dev662530.app757573.Audio276277.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                String name = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored name is not a
                // PlaylistStatus constant.
                status = PlaylistStatus.valueOf(name);
            }
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Saves the supplied playlist to the specified path name if it is valid.
     * Sets the status to SAVING when the playlist and path name are valid.
     * A broadcast event is issued on success, an error broadcast otherwise.
     *
     * @param playlist the playlist to be saved.
     * @param pathName the path name of the xml file to save
     */
    private void savePlaylist(Playlist playlist, final String pathName) {
        // A null playlist, or a null or empty path, skips saving and ends in ERROR_SAVING below.
        if (playlist != null && pathName != null && !"".equals(pathName)) {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.save(this, pathName);
                setStatus(PlaylistStatus.SAVED);
                // broadcast a success report
                Intent intent = new Intent();
                intent.setAction(Audio276277_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, pathName);
                sendBroadcast(intent);
                // Returning here keeps a successful save from falling through to the error report.
                return; // done here!
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both for invalid arguments and for an IOException during save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(pathName, null);
    }

    /**
     * Sets and saves the current status for later retrieval.
     *
     * @param status the new current status.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.mivorio.dev662530.app757573.Audio276277.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an ERROR event. The current status is always included with the optional
     * extras of pathName and playlist id.
     *
     * @param pathName   optional pathName will be appended to the event
     * @param resourceId optional playlist id will be appended to the event
     */
    private void broadcastError(final String pathName, final String resourceId) {
        Intent intent = new Intent();
        intent.setAction(Audio276277_PlaylistManager.BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the failure status first, so the broadcast carries it.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (pathName != null) {
            intent.putExtra(EXTRA_FILENAME, pathName);
        }
        if (resourceId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, resourceId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // An expansion counts as loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // An expansion also counts as saving, since it may end in a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left to finish when the service is destroyed. Only loads are
        // cancelled here, while an active expander is always cancelled.
        if (Audio276277_PlaylistManager.this.status != PlaylistStatus.SAVING) {
            if (storage != null && (storage.isPending() || storage.isRunning())) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // trigger the update
                setStatus(PlaylistStatus.LOADING);
                final String pathName = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is 24 × 60 × 60 × 1000 = 86400000 ms, one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MS, 86400000L);
                if (pathName != null && !"".equals(pathName)) {
                    Playlist playlist = loadPlaylist(pathName, maxAge);
                    // Cancellation is checked after the load and wins over a loaded playlist, so a
                    // cancelled load never replaces currentPlaylist.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(pathName, null);
                    } else if (playlist != null) {
                        // existing playlist, successfully loaded
                        if (playlist != null) {
                            Intent loaded = new Intent();
                            loaded.setAction(Audio276277_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is published before the broadcast so that receivers
                            // calling getCurrentPlaylist see it. The status stays FRESH as set by
                            // loadPlaylist.
                            Audio276277_PlaylistManager.currentPlaylist = playlist;
                            loaded.putExtra(EXTRA_FILENAME, pathName);
                            sendBroadcast(loaded);
                        }
                    } else {
                        // playlist not loaded: broadcast an event so that the listener
                        // knows that the operation finished.
                        Intent end = new Intent();
                        end.setAction(Audio276277_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        end.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status left by loadPlaylist: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        end.putExtra(EXTRA_STATUS, status.name());
                        end.putExtra(EXTRA_FILENAME, pathName);
                        sendBroadcast(end);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(pathName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Audio276277_PlaylistManager.this.setStatus(PlaylistStatus.EXPANDING);
                Playlist host = currentPlaylist;
                if (host != null) {
                    final String hostId = host.id; // only used in a broadcast error message
                    // A missing extra gives 0. getStringArray(0) below then throws
                    // Resources.NotFoundException, which is not caught here.
                    final int filesResId = intent.getIntExtra(Audio276277_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Audio276277_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Audio276277_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typeResId = intent.getIntExtra(Audio276277_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check. savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    final boolean saveFile = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expanded = null;
                    // A cancel that arrived before expansion started stops it before any resources
                    // are read.
                    if (cancelled) {
                        Audio276277_PlaylistManager.this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, host.id);
                        return;
                    } else if (host != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(host.id, host.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(typeResId);
                                expander.creator = host.creator;
                                expander.info = host.info;
                                expander.annotation = host.annotation;
                                expander.image = host.image;
                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, hostId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // playlist successfully expanded
                        if (expanded != null) {
                            Intent generated = new Intent();
                            generated.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            generated.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast, as on load, so receivers see the
                            // expanded playlist.
                            Audio276277_PlaylistManager.currentPlaylist = expanded;
                            generated.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            sendBroadcast(generated);
                        }
                        // The save follows the EXPANDED broadcast. A failed save reports
                        // ERROR_SAVING but leaves the expanded playlist current.
                        if (saveFile) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, hostId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its input is valid. Otherwise it overwrites
                // this with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread while onHandleIntent may be busy, so a cancel
            // takes effect here immediately instead of waiting in the queue.
            if (action != null && ACTION_CANCEL.equals(action)) {
                // seen by the running operation in onHandleIntent
                cancelled = true;
                // the IntentService may be busy with a load/save operation
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // the IntentService may be busy expanding the playlist
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which also cancels any active expander.
                stopSelf();
            }
        }
        // The super call queues every intent, including CANCEL, which then does nothing in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    public static final String ACTION_CANCEL = "com.mivorio.dev662530.app757573.Audio276277.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.mivorio.dev662530.app757573.Audio276277.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.mivorio.dev662530.app757573.Audio276277.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev662530.app757573.Audio276277.PlaylistManager.action.SAVE";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev662530.app757573.Audio276277.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev662530.app757573.Audio276277.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev662530.app757573.Audio276277.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev662530.app757573.Audio276277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev662530.app757573.Audio276277.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MS = "com.mivorio.dev662530.app757573.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev662530.app757573.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.TRACK_TYPES_RES_ID";

}
