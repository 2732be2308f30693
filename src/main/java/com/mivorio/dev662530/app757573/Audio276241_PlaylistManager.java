/*
 * Runs playlist load, expand and save work on an IntentService worker thread, announcing each
 * outcome by broadcast and keeping the latest status as a string in private shared preferences,
 * which other components read through the static isLoading, isSaving and isExpanding helpers. A
 * LOAD intent reads a file with Playlist.PlaylistLoader, rejects it when older than the allowed
 * age, and stores the result in the static currentPlaylist. An EXPAND intent uses that playlist as
 * a shell, fills it from four string-array resources with Playlist.PlaylistExpander, replaces
 * currentPlaylist and can then save it. EXPAND and SAVE therefore need an earlier LOAD or
 * setCurrentPlaylist call, while CANCEL is acted on in onStartCommand.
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

public class Audio276241_PlaylistManager extends IntentService {
    public static final String PACKAGE_NAME = "com.mivorio.dev662530.app757573";
    /**
     * Serves as the shared-preferences file name and as the prefix of every action and broadcast
     * name below.
     */
    public static final String PREFS_NAME = PACKAGE_NAME + "." + "Audio276241.PlaylistManager";
    public static final String PREF_STATUS = "STATUS";
    public static final String INTENT_ACTION_LOAD = PREFS_NAME + ".action.LOAD";
    public static final String INTENT_ACTION_EXPAND = PREFS_NAME + ".action.EXPAND";
    public static final String INTENT_ACTION_SAVE = PREFS_NAME + ".action.SAVE";
    public static final String INTENT_ACTION_CANCEL = PREFS_NAME + ".action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFS_NAME + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFS_NAME + ".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PREFS_NAME + ".broadcast.ERROR";
    public static final String EXTRA_FILENAME = PACKAGE_NAME + "." + "PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + "." + "PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + "." + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = PACKAGE_NAME + "." + "PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + "." + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + "." + "PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + "." + "PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + "." + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + "." + "PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Mirrors the last status written to preferences; volatile because onDestroy and
     * onStartCommand read it on the main thread while onHandleIntent writes it on the worker
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the most recent load or save; it is replaced on each call and cancelled
     * through its state field by onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent; nothing in this class clears it, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance and carries the loaded playlist from a LOAD
     * to later EXPAND or SAVE intents.
     */
    private static Playlist currentPlaylist;

    public Audio276241_PlaylistManager() {
        super("Audio276241_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Returns null on cancel, load failure, stale or missing file. Status is left unchanged on
     * cancel, and set to STALE, NOT_FOUND or ERROR_LOADING otherwise.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        Playlist playlist = null;

        storage = new Playlist.PlaylistLoader();
        if (storage != null) {

            try {
                // Age is measured from the moment loading began: with the default limit of
                // 86400000 ms, a file stamped 90000000 ms before that moment gives 90000000 >
                // 86400000 and is STALE. A stamp in the future gives a negative age and is also
                // STALE, and a limit of 0 or less turns the check off.
                long loaderStartTimeMs = System.currentTimeMillis();

                storage.load(this, fileName);
                // When the loader ends cancelled without failing, no branch here sets a status;
                // the caller detects that case through storage.isCancelled().
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    long playlistAgeMilliSecs = loaderStartTimeMs - storage.timestamp;
                    if (maxAgeMilliSecs > 0 &&
                            (playlistAgeMilliSecs < 0 || playlistAgeMilliSecs > maxAgeMilliSecs)) {

                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = storage.read(this);

                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ef) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ei) {
                ei.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when the key is absent; a stored string that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Success sets SAVED and broadcasts PLAYLIST_SAVED with the file name, then returns early; a
     * null playlist, a null or empty name, or an IOException all fall through to ERROR_SAVING and
     * an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null &&
                fileName != null && !"".equals(fileName)) {

            setStatus(PlaylistStatus.SAVING);

            storage = new Playlist.PlaylistLoader(playlist);
            if (storage != null) {
                try {
                    storage.save(this, fileName);

                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

                    sendBroadcast(broadcastIntent);
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(fileName, null);
    }

    /**
     * The field is set first and commit() writes synchronously, so a receiver that calls getStatus
     * after any broadcast sent below already sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status field, so every caller sets the failure status
     * before calling this.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both report true during an
     * expansion.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader is left running while a save is in progress, so shutdown does not interrupt
        // saving; loads and expansions are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null) {
                if (storage.isPending() || storage.isRunning()) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent cmdIntent, int flags, int startId) {
        if (cmdIntent != null) {
            String action = cmdIntent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a CANCEL
            // takes effect while the worker is still busy with an earlier intent; the CANCEL is
            // then queued too and ignored by onHandleIntent.
            if (INTENT_ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(cmdIntent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (INTENT_ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a playlist may be at most one day old.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000); // 1 day



                if (fileName != null &&
                        !"".equals(fileName)) {

                    Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
                    // Success needs the cancel flag unset and neither the loader nor an expander
                    // left over from an earlier EXPAND in this instance to be cancelled.
                    if (!cancelled &&
                            (storage == null || !storage.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {

                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

                                sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            // The status sent here is whatever loadPlaylist set: STALE, NOT_FOUND
                            // or ERROR_LOADING.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                }
                else {
                    // A missing or empty file name is reported as a load error without touching
                    // storage.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if (INTENT_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The shell is the playlist published by an earlier LOAD, EXPAND or
                // setCurrentPlaylist call; without one the expansion fails with no playlist id in
                // the broadcast.
                Playlist shell = currentPlaylist;
                if (shell != null) {
                    String shellId = shell.id;

                    // Each of the four ids must name a string-array resource; an absent extra
                    // reads as 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String fileName = intent.getStringExtra(EXTRA_FILENAME);

                    // Only an empty name turns saving off here; a missing name still passes this
                    // test, and savePlaylist then rejects it, so the status ends as ERROR_SAVING
                    // after EXPANDED.
                    boolean saveAfterExpanding = (!"".equals(fileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expanded = null;
                    // A cancel that arrived before this intent was taken stops the expansion
                    // before any expander is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, shell.id);
                        return;
                    }
                    else if (shell != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(shell.id, shell.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copies the shell's metadata onto the expander so the built
                                // playlist keeps it.
                                expander.annotation = shell.annotation;
                                expander.image = shell.image;
                                expander.creator = shell.creator;
                                expander.info = shell.info;

                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The cancel check comes first, so an expander cancelled during expand()
                    // reports CANCELLED_EXPANDING even if a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, shellId);
                    }
                    else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast so receivers that
                            // read it get the expanded playlist.
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                            sendBroadcast(broadcastIntent);
                        }

                        // Saving happens after the expanded broadcast, so the status moves
                        // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, fileName);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, shellId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            }
            else if (INTENT_ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; a null playlist or missing
                // file name ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (INTENT_ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

}
