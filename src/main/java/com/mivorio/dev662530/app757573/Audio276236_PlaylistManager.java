/*
 * Runs playlist load, expand and save requests one at a time on IntentService's worker thread, and
 * handles cancel requests on the main thread as they arrive. Each step records a PlaylistStatus in
 * a volatile field and, through setStatus, in private shared preferences, so other components can
 * poll it with the static getStatus helpers. The loaded or expanded playlist is kept in the static
 * currentPlaylist, which SAVE and EXPAND read. Results are announced by broadcasts carrying the
 * filename, playlist id or status. Cancellation is signalled by the cancelled flag and by marking
 * the active loader or expander cancelled.
 */
package com.mivorio.dev662530.app757573;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev662530.app757573.Playlist.PlaylistExpander;
import com.mivorio.dev662530.app757573.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio276236_PlaylistManager extends IntentService {

    /**
     * The loader and expander are volatile because the worker thread creates them while
     * onStartCommand and onDestroy, on the main thread, read them to cancel work in progress.
     */
    private volatile PlaylistExpander playlistExpander;
    /**
     * Mirrors the persisted status. broadcastError reports it and onDestroy checks it, so it must
     * be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader playlistLoader;
    /**
     * Set only by a CANCEL intent. LOAD checks it after loading and EXPAND checks it before
     * expanding.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives this service instance. LOAD and EXPAND replace it on success, and
     * SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    public Audio276236_PlaylistManager() {
        super("Audio276236_PlaylistManager");
    }

    /**
     * Returns null unless the saved file loads and is recent enough. Sets FRESH, STALE, NOT_FOUND
     * or ERROR_LOADING. A cancelled load leaves the status unchanged, and a load that failed
     * without an exception sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist playlist = null;
        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so age is measured from the request. When a
                // max age is set, a negative age (a saved timestamp in the future) counts as
                // stale. Example: a max age of 86400000 and a file saved two hours earlier give an
                // age of 7200000, so the playlist is read and marked FRESH.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
                    long age = now - playlistLoader.timestamp;
                    if ((maxAgeMilliSecs <= 0) || ((age >= 0) && (age <= maxAgeMilliSecs))) {
                        // No max age given, or the saved playlist is recent enough
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // File not found
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN until a status has been stored. setStatus stores the enum name, so valueOf
     * maps it back.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev662530.app757573.Audio276236.PlaylistManager", MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            String strStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            returnStatus = PlaylistStatus.valueOf(strStatus);
        }
        return returnStatus;
    }

    /**
     * Static, so callers need only a context and not a service instance; each helper reads the
     * persisted status once.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return (getStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename, like a null playlist, goes straight to ERROR_SAVING and an
        // error broadcast.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    // SAVED is set before the broadcast so receivers that poll getStatus see the
                    // final state. The early return skips the error path below.
                    setStatus(PlaylistStatus.SAVED);
                    // Send the broadcast intent to let people know the playlist was saved
                    Intent intentMusic = new Intent();
                    intentMusic.setAction("com.mivorio.dev662530.app757573.Audio276236.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intentMusic.addCategory(Intent.CATEGORY_DEFAULT);
                    intentMusic.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intentMusic);
                    return;
                } catch (IOException e) {
                    // An IOException falls through to ERROR_SAVING below.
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
     * Updates the field first, then writes with commit(), which is synchronous, so a getStatus
     * call made right after this returns reads the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app757573.Audio276236.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status field, so each caller sets the failure status first. The filename
     * and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intentMusic = new Intent();
        intentMusic.setAction("com.mivorio.dev662530.app757573.Audio276236.PlaylistManager.broadcast.ERROR");
        intentMusic.addCategory(Intent.CATEGORY_DEFAULT);
        intentMusic.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intentMusic.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intentMusic.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intentMusic);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (("com.mivorio.dev662530.app757573.Audio276236.PlaylistManager.action.CANCEL".equals(action))) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev662530.app757573.Audio276236.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding reports true while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME");
                // Without the extra, the max age is 86400000 ms (24 hours). A value of 0 or less
                // accepts any age.
                final long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation from any of the three sources wins over a successful load, so a
                    // cancelled request never replaces currentPlaylist.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Send the broadcast intent to let people know the playlist was loaded
                            Intent intentMusic = new Intent();
                            intentMusic.setAction("com.mivorio.dev662530.app757573.Audio276236.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intentMusic.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before sendBroadcast so receivers calling
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            intentMusic.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(intentMusic);
                        }
                    } else {
                        Intent intentMusic = new Intent();
                        intentMusic.setAction("com.mivorio.dev662530.app757573.Audio276236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intentMusic.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        intentMusic.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS", status.name());
                        intentMusic.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(intentMusic);
                    }
                }
            } else if ("com.mivorio.dev662530.app757573.Audio276236.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist left in currentPlaylist by LOAD, EXPAND or
                // setCurrentPlaylist. If there is none, it ends in ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                String originalId = null;
                if (playlist != null) {
                    // The id is kept so failure broadcasts can name the playlist after the
                    // playlist variable is reassigned.
                    originalId = playlist.id;
                    final int filesResourceId = intent.getIntExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResourceId = intent.getIntExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a non-empty filename. A missing filename passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (!cancelled) {
                        if (playlist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander gets only the id and title, so the other playlist
                                // properties are copied across before expand builds a new playlist
                                // from the four resource string arrays.
                                playlistExpander = new PlaylistExpander(playlist.id, playlist.title);
                                if (playlistExpander != null) {
                                    String[] files = res.getStringArray(filesResourceId);
                                    String[] titles = res.getStringArray(titlesResourceId);
                                    String[] descriptions = res.getStringArray(descriptionsResourceId);
                                    String[] trackTypes = res.getStringArray(trackTypesResourceId);
                                    // copy properties from the playlist to keep them intact
                                    playlistExpander.creator = playlist.creator;
                                    playlistExpander.info = playlist.info;
                                    playlistExpander.annotation = playlist.annotation;
                                    playlistExpander.image = playlist.image;
                                    playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                                } else {
                                    playlist = null;
                                }
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        // A cancel that arrived before expansion started reports the current
                        // playlist id and returns without changing currentPlaylist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                        return;
                    }
                    // Expander cancellation is checked first, so a playlist built after cancel()
                    // is discarded.
                    if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            // Send the broadcast intent to let people know the playlist was expanded
                            Intent intentMusic = new Intent();
                            intentMusic.setAction("com.mivorio.dev662530.app757573.Audio276236.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intentMusic.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            intentMusic.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(intentMusic);
                        }
                        if (saveAfterExpanding) {
                            // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, replacing
                            // EXPANDED in the persisted status.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalId);
                }
            } else if ("com.mivorio.dev662530.app757573.Audio276236.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set here and again inside savePlaylist. With no currentPlaylist, the
                // save ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev662530.app757573.Audio276236.PlaylistManager.action.CANCEL".equals(action)) {
                // Nothing to do here - onStartCommand handles it
            }
        }
    }

    /**
     * Cancels unfinished work as the service ends. The loader is left alone while the status is
     * SAVING, so a save in progress is not aborted. The expander is cancelled whenever it is
     * pending or running.
     */
    @Override
    public void onDestroy() {
        // make sure to abort if we're closing down
        if (status != PlaylistStatus.SAVING) {
            if ((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }
}
