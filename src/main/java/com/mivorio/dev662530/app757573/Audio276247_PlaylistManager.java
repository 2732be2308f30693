/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the result in a static playlist shared with the rest of the app. Each step records its
 * progress as a PlaylistStatus, held in a field and written to private SharedPreferences so other
 * components can poll it through the static helpers. Results go out as broadcasts: loaded,
 * expanded, saved, not loaded, or a generic error carrying the status name. A CANCEL intent is
 * acted on in onStartCommand on the main thread, so it can flag the loader or expander while the
 * worker is still busy. Expansion works on whatever playlist a previous load or setPlaylist left
 * in place, and can save the result in the same pass.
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

public class Audio276247_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives this service instance and is shared with callers of getPlaylist and
     * setPlaylist; a successful load or expand replaces it on the worker thread.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread assigns these and onStartCommand and onDestroy read them
     * on the main thread to cancel the running job.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value written by setStatus and stays UNKNOWN until the first request;
     * broadcastError and the not-loaded broadcast read it for their status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set once by a CANCEL intent and never cleared in this instance, so every later load or
     * expand handled by it reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Lets other components read, or seed before an EXPAND or SAVE, the playlist the service works
     * on.
     */
    static Playlist getPlaylist() {
        return Audio276247_PlaylistManager.currentPlaylist;
    }

    static void setPlaylist(Playlist p) {
        Audio276247_PlaylistManager.currentPlaylist = p;
    }

    /**
     * Reads the status persisted by setStatus; it must use the same preferences name and "STATUS"
     * key. With no stored value the result is UNKNOWN, and valueOf throws if the stored text is
     * not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {

        PlaylistStatus curStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences("com.mivorio.dev662530.app757573.Audio276247.PlaylistManager", Context.MODE_PRIVATE);

        if ((prefs != null) && (prefs.contains("STATUS"))) {
            curStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return curStatus;
    }

    /**
     * True for LOADING or EXPANDING, so an expand counts as loading.
     */
    static boolean isLoading(ContextWrapper cw) {

        PlaylistStatus curStatus = Audio276247_PlaylistManager.getStatus(cw);

        return (curStatus == PlaylistStatus.LOADING || curStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper cw) {

        PlaylistStatus curStatus = Audio276247_PlaylistManager.getStatus(cw);

        return (curStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * True for SAVING or EXPANDING, because an expand may end with a save.
     */
    static boolean isSaving(ContextWrapper cw) {

        PlaylistStatus curStatus = Audio276247_PlaylistManager.getStatus(cw);

        return (curStatus == PlaylistStatus.SAVING || curStatus == PlaylistStatus.EXPANDING);
    }

    public Audio276247_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audio276247_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            if (Audio276247_PlaylistManager.ACTION_CANCEL.equals(action)) {

                this.cancelled = true;

                if (this.loader != null) {
                    // Cancels the loader by assigning its state directly; the load or save running
                    // on the worker sees it through the loader's own checks.
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (this.expander != null) {
                    this.expander.cancel();
                }

                // Stops the service; onDestroy then cancels any loader or expander still pending
                // or running.
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is left alone, so a save in progress is not marked cancelled on
        // shutdown. The expander is cancelled whatever the status.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Gets data from the incoming Intent
        if (intent != null) {
            final String action = intent.getAction();

            if (Audio276247_PlaylistManager.ACTION_LOAD.equals(action)) {

                this.setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(Audio276247_PlaylistManager.EXTRA_FILENAME);

                // defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(Audio276247_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // An empty or missing filename reports ERROR_LOADING; a null filename is left out
                // of the error broadcast.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {

                    Playlist p = this.loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation wins over a loaded playlist. The expander checked here is one
                    // left over from an earlier expand in this instance.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (p != null) {
                        if (p != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio276247_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Status is left at FRESH, as set by loadPlaylist, rather than changed
                            // to a loaded state.
                            Audio276247_PlaylistManager.currentPlaylist = p;

                            broadcastIntent.putExtra(Audio276247_PlaylistManager.EXTRA_FILENAME, filename);
                            this.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // p is null without cancellation, so the status extra tells receivers why,
                        // for example STALE or NOT_FOUND.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio276247_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(Audio276247_PlaylistManager.EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(Audio276247_PlaylistManager.EXTRA_FILENAME, filename);
                        this.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (Audio276247_PlaylistManager.ACTION_EXPAND.equals(action)) {

                this.setStatus(PlaylistStatus.EXPANDING);

                Playlist p = Audio276247_PlaylistManager.currentPlaylist;

                if (p != null) {
                    // Captured before p is reassigned, so error broadcasts after expansion still
                    // carry the id of the playlist that was being expanded.
                    final String playlistId = p.id;

                    // Each resource ID defaults to 0 when the extra is absent, so callers are
                    // expected to pass all four.
                    final int filesResId = intent.getIntExtra(Audio276247_PlaylistManager.EXTRA_FILES_RES_ID, 0);

                    final int titlesResId = intent.getIntExtra(Audio276247_PlaylistManager.EXTRA_TITLES_RES_ID, 0);

                    final int descriptionsResId = intent.getIntExtra(Audio276247_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);

                    final int trackTypesResId = intent.getIntExtra(Audio276247_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(Audio276247_PlaylistManager.EXTRA_FILENAME);

                    // Saving needs the save flag and a filename that is not empty. A null filename
                    // passes this test; savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(Audio276247_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before expansion began returns early, so no expander
                    // is created and currentPlaylist stays unchanged.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, p.id);

                        p = null;
                        return;
                    } else if (p != null) {
                        Resources res = this.getResources();

                        if (res != null) {
                            this.expander = new Playlist.PlaylistExpander(p.id, p.title);

                            if (this.expander != null) {
                                final String files_array[] = res.getStringArray(filesResId);
                                final String titles_array[] = res.getStringArray(titlesResId);
                                final String descs_array[] = res.getStringArray(descriptionsResId);
                                final String typesArray[] = res.getStringArray(trackTypesResId);

                                // Carries the loaded playlist's properties over to the expanded
                                // one, so saving it keeps them.
                                Playlist.PlaylistExpander playlistExpander = this.expander;
                                playlistExpander.creator = p.creator;
                                playlistExpander.info = p.info;
                                playlistExpander.annotation = p.annotation;
                                playlistExpander.image = p.image;

                                // The four arrays are handed to expand together, and build
                                // produces the new playlist that replaces currentPlaylist below.
                                p = playlistExpander.expand(files_array, titles_array, descs_array, typesArray).build();
                            } else {
                                p = null;
                            }
                        } else {
                            p = null;
                        }
                    }

                    // Checked before p, so a cancelled expand never replaces currentPlaylist, even
                    // if expand returned a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (p != null) {
                        // The status is EXPANDED before the broadcast; an optional save then moves
                        // it on to SAVING and then SAVED or ERROR_SAVING.
                        this.setStatus(PlaylistStatus.EXPANDED);

                        if (p != null) {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(Audio276247_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);

                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            Audio276247_PlaylistManager.currentPlaylist = p;

                            broadcastIntent.putExtra(Audio276247_PlaylistManager.EXTRA_PLAYLIST_ID, p.id);

                            this.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            this.savePlaylist(p, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist to expand, so the error broadcast carries neither a
                    // filename nor an id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (Audio276247_PlaylistManager.ACTION_SAVE.equals(action)) {

                this.setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(Audio276247_PlaylistManager.EXTRA_FILENAME);

                // A null current playlist or an empty filename makes savePlaylist report
                // ERROR_SAVING.
                this.savePlaylist(Audio276247_PlaylistManager.currentPlaylist, filename);

            } else if (Audio276247_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // do nothing
            }
        }
    }

    /**
     * Loads the playlist stored in the given file.
     *
     * @param playlistFilename name of the playlist file
     * @param maxAgeMillisecs maximum age of the stored playlist; zero or less accepts any age
     * @return the loaded playlist, or null if it is missing, stale or could not be read
     */
    private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMillisecs) {

        // Sets exactly one status on every path: CANCELLED_LOADING, ERROR_LOADING, FRESH, STALE or
        // NOT_FOUND.
        Playlist p = null;

        // Stored in the field before loading so a CANCEL arriving meanwhile can reach this loader.
        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null) {
            try {

                // Taken before load, so the time spent opening the file is not counted in the
                // playlist's age.
                final long now = System.currentTimeMillis();

                this.loader.load(this, playlistFilename);

                // A cancelled or failed open returns null and sets CANCELLED_LOADING or
                // ERROR_LOADING.
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    // nothing to read
                    this.setStatus(this.loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                } else {
                    final long age = now - this.loader.timestamp;

                    // Age is checked against the loader's timestamp. With the one-day default and
                    // a timestamp 90000000 ms old, age exceeds 86400000, so the result is STALE
                    // and null. A timestamp in the future gives a negative age, which is also
                    // STALE unless maxAgeMillisecs is zero or less.
                    if (maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs)) {
                        p = this.loader.read(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnf) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * Used by both SAVE and save-after-expand. It either broadcasts a save with SAVED, or sets
     * ERROR_SAVING and sends an error carrying the filename when it is not null.
     */
    private void savePlaylist(Playlist p, String filename) {

        if (p != null && filename != null && !"".equals(filename)) {

            // Set again here because the expand path reaches this method with EXPANDED as its
            // status.
            this.setStatus(PlaylistStatus.SAVING);

            // Replaces the field so that a CANCEL or onDestroy during the save targets this
            // loader, and onDestroy skips it while the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(p);

            if (this.loader == null) {
                return;
            }

            try {

                this.loader.save(this, filename);

                this.setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();

                broadcastIntent.setAction(Audio276247_PlaylistManager.BROADCAST_PLAYLIST_SAVED);

                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                broadcastIntent.putExtra(Audio276247_PlaylistManager.EXTRA_FILENAME, filename);

                this.sendBroadcast(broadcastIntent);

                // Returning here keeps a successful save from falling through to the error report
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached when the playlist or filename is missing, or when save throws.
        this.setStatus(PlaylistStatus.ERROR_SAVING);

        this.broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {

        // The field is updated first because broadcastError reads it for its status extra.
        this.status = status;

        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev662530.app757573.Audio276247.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor edits = prefs.edit();

            if (edits != null) {
                edits.putString("STATUS", status.name());

                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows and other components polling getStatus see it.
                edits.commit();
            }
        }
    }

    /**
     * Every failure and cancellation uses this one action, so receivers tell cases apart by the
     * status extra; the filename or playlist id is added only when it is not null.
     */
    private void broadcastError(final String filename, final String playlistId) {

        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(Audio276247_PlaylistManager.BROADCAST_ERROR);

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(Audio276247_PlaylistManager.EXTRA_STATUS, this.status.name());

        if (filename != null) {
            broadcastIntent.putExtra(Audio276247_PlaylistManager.EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(Audio276247_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }

        this.sendBroadcast(broadcastIntent);
    }

    /**
     * Actions matched in onStartCommand and onHandleIntent; an intent with any other action is
     * ignored.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev662530.app757573.Audio276247.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND = "com.mivorio.dev662530.app757573.Audio276247.PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE = "com.mivorio.dev662530.app757573.Audio276247.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL = "com.mivorio.dev662530.app757573.Audio276247.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent by this service, each with CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_ERROR = "com.mivorio.dev662530.app757573.Audio276247.PlaylistManager.broadcast.ERROR";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev662530.app757573.Audio276247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev662530.app757573.Audio276247.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev662530.app757573.Audio276247.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev662530.app757573.Audio276247.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys shared by incoming request intents and outgoing broadcasts; the filename key is
     * used in both directions.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_STATUS = "com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Read as a long; an absent value means one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev662530.app757573.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The resource ID keys are read as ints that default to 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Read as a boolean that defaults to false, so an expand saves only when asked.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev662530.app757573.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
