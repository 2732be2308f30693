/*
 * Runs playlist requests one at a time on the IntentService worker thread: load from a file,
 * expand the current playlist with tracks from string-array resources, save it to a file, and
 * cancel. Each step records a PlaylistStatus in a private shared preferences file, so other
 * components can check progress through the static getStatus helpers, and each step reports its
 * outcome with a broadcast carrying the filename or the playlist id. The loaded or expanded
 * playlist is kept in a static field that getPlaylist and setPlaylist expose and that expand and
 * save read, so a load or setPlaylist must come before either. Cancel intents are handled in
 * onStartCommand as soon as they arrive, by flagging the loader and expander the worker thread is
 * using.
 */
package com.mivorio.dev662530.app757573;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio276237_PlaylistManager extends IntentService {
    /**
     * Mirrors the last value passed to setStatus; volatile because onDestroy reads it on the main
     * thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives each service instance; it is replaced only after a
     * successful load or expand, or through setPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Reassigned by both loadPlaylist and savePlaylist, so it holds whichever loader ran last;
     * volatile so onStartCommand and onDestroy on the main thread see the one the worker is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent in onStartCommand, and read by the load and expand branches.
     */
    private volatile boolean cancelled;


    public Audio276237_PlaylistManager() {
        super("Audio276237_PlaylistManager");
    }

    /**
     * Returns null until a load, an expand or setPlaylist has stored a playlist.
     */
    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the load is cancelled, fails, finds a stale file, or cannot read the file.
     * A cancel leaves the status unchanged, so the caller must check it itself. A failure without
     * an exception sets ERROR_LOADING. A maxAgeMillis of zero or less turns off the age check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        // Note: Must set cancelled=true & loader.state=CANCELLED when cancelling loading
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return null;
        try {
            // Taken before load, so the age is measured from when loading began, not from when it
            // finished.
            long now = System.currentTimeMillis();
            loader.load(this, filename);

            // Get result if load wasn't cancelled
            if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.hasFailed()) return null;

            long age = (now - loader.timestamp);
            // Example with the default maxAgeMillis of 86,400,000: a file stamped 25 hours ago
            // gives an age of 90,000,000, which is larger, so the status becomes STALE and the
            // file is not read. A timestamp later than now gives a negative age and is also
            // treated as stale.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
            } else {
                // FRESH is recorded only after read returns; if read throws, the catches below set
                // NOT_FOUND or ERROR_LOADING instead.
                result = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
            }

        } catch (FileNotFoundException e1) {
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException e2) {
            e2.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * Reads the value that setStatus persisted, so any component with a context can check it even
     * when no service instance exists. It returns UNKNOWN when nothing is stored; Enum.valueOf
     * throws IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(
                "com.mivorio.dev662530.app757573.Audio276237.PlaylistManager",
                MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the save and falls through to
     * ERROR_SAVING with an error broadcast, as does an IOException from the loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so a cancel intent sees this save loader; onDestroy
            // leaves it alone because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);

                // SAVED is stored before broadcasting, so a receiver that calls getStatus already
                // sees it.
                setStatus(PlaylistStatus.SAVED);

                // Send Intent to notify broadcast receivers that new saved playlist is ready
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(
                        "com.mivorio.dev662530.app757573.Audio276237.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                // Returning here skips the shared error path below, which both the
                // invalid-argument case and the IOException reach.
                sendBroadcast(broadcastIntent);
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // An error occurred
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Writes the field and the STATUS key that getStatus reads; commit writes synchronously, so
     * the new value is stored before the broadcast that follows each call.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Persist status to shared preferences
        SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev662530.app757573.Audio276237.PlaylistManager",
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The error broadcast carries the current status name, so callers set the status first.
     * Filename and playlist id are added only when non-null, so load errors carry a filename and
     * expand errors a playlist id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                "com.mivorio.dev662530.app757573.Audio276237.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                "com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(
                    "com.mivorio.dev662530.app757573.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here, and isSaving counts it as saving too, so both return
        // true during an expand.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }



    
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Unless a save is in progress, tell a running PlaylistLoader to stop.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Cancel the expander if it is still working.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoading reports true for the whole request,
                // including while the file is read.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a file older than DEFAULT_TIMEOUT_MILLISECS (24 hours) is
                // stale; a caller passing 0 or less turns off the age check.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_TIMEOUT_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before the result, so a cancel that arrives during
                    // loading wins even if a playlist was read. A cancelled expander left from an
                    // earlier expand in this instance also counts.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(
                                        "com.mivorio.dev662530.app757573.Audio276237.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced only on a successful,
                                // uncancelled load, so expand and save then work on it.
                                currentPlaylist = loadedPlaylist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }

                        } else {
                            // The status extra holds whatever loadPlaylist left: STALE, NOT_FOUND
                            // or ERROR_LOADING.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.mivorio.dev662530.app757573.Audio276237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(
                                    "com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                String playlistId = null;
                Playlist expandedPlaylist = null;
                String filename = null;
                // Copied to a local, so the whole expand works on one playlist even if the static
                // field changes meanwhile.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is missing; the four arrays
                    // read from these ids are passed to the expander together.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saves only when the flag is set and the filename is not the empty string. A
                    // null filename passes this test and then reaches savePlaylist, which reports
                    // ERROR_SAVING.
                    final boolean savePlaylistAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel received before expansion starts ends the request here, and the
                    // broadcast reports the playlist id without a filename.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;

                    } else {
                        if (playlist == null) return;

                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Metadata is copied from the source playlist so the built
                                // playlist keeps it; id and title go through the constructor.
                                expander.creator = playlist.creator;
                                expander.info = playlist.info;
                                expander.annotation = playlist.annotation;
                                expander.image = playlist.image;

                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after expand returns, so a cancel during expansion is reported as
                    // CANCELLED_EXPANDING even when a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (expandedPlaylist == null) {
                        // Error expanding
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);

                    } else {
                        // EXPANDED is broadcast before any save starts; if a save follows, the
                        // status moves on to SAVING and then SAVED or ERROR_SAVING, each with its
                        // own broadcast.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.mivorio.dev662530.app757573.Audio276237.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(
                                    "com.mivorio.dev662530.app757573.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        if (savePlaylistAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }

                    }

                } else {
                    // With no current playlist there is nothing to expand; playlistId is still
                    // null here, so the error broadcast carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again in savePlaylist. The save uses whatever the static
                // playlist holds, which is null if nothing was loaded, and that gives
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand is called when intent is received. onHandleIntent() is called later when
        // intents are queued and the service starts to perform them.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Runs on the main thread as soon as the intent arrives, while the worker thread
                // may still be handling an earlier request; the volatile fields make these writes
                // visible there.
                cancelled = true;
                // Note: Must set cancelled=true & loader.state=CANCELLED when cancelling loading
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop; onDestroy then runs its own cancellation checks.
                stopSelf();
            }
        }
        // The cancel intent still goes to super, which queues it; onHandleIntent later treats it
        // as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }



    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; this fits in an int and widens to long as the
     * default for getLongExtra.
     */
    final static int DEFAULT_TIMEOUT_MILLISECS = 24 * 60 * 60 * 1000;

    final static String ACTION_LOAD =
            "com.mivorio.dev662530.app757573.Audio276237.PlaylistManager.action.LOAD";
    final static String ACTION_EXPAND =
            "com.mivorio.dev662530.app757573.Audio276237.PlaylistManager.action.EXPAND";
    final static String ACTION_SAVE =
            "com.mivorio.dev662530.app757573.Audio276237.PlaylistManager.action.SAVE";
    final static String ACTION_CANCEL =
            "com.mivorio.dev662530.app757573.Audio276237.PlaylistManager.action.CANCEL";

    /**
     * The extra keys use a shorter prefix than the action strings, so senders and receivers must
     * use these constants rather than building keys themselves.
     */
    final static String EXTRA_FILENAME =
            "com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME";
    final static String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev662530.app757573.PlaylistManager.extra.MAX_AGE_MILLISECS";
    final static String EXTRA_FILES_RES_ID =
            "com.mivorio.dev662530.app757573.PlaylistManager.extra.FILES_RES_ID";
    final static String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev662530.app757573.PlaylistManager.extra.TITLES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev662530.app757573.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev662530.app757573.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    final static String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev662530.app757573.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
