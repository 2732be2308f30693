/*
 * Runs load, expand and save requests for playlists one at a time on the IntentService worker
 * thread, and reports each outcome through a broadcast that carries a filename, status or playlist
 * id extra. A loaded or expanded playlist is kept in a static field that other classes read and
 * replace through the static accessors. Each step records a status both in a volatile field and in
 * private shared preferences, so other components can query progress with getStatus and the isXxx
 * helpers without holding the service. Cancellation is handled in onStartCommand on the main
 * thread: it sets a flag, cancels the current loader and expander, and stops the service, while
 * onHandleIntent ignores the cancel action. An expand request can chain a save when its save flag
 * is set.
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

//!
//! Service for loading/saving playlists.
//!
public class Audio276282_PlaylistManager extends IntentService {
    /**
     * Preferences file holding the single "STATUS" key, written by setStatus and read by
     * getStatus, so the last status outlives the service instance.
     */
    private static final String PREFS_NAME = "com.mivorio.dev662530.app757573.Audio276282.PlaylistManager";

    /**
     * Action strings matched in onHandleIntent; CANCEL is acted on in onStartCommand instead,
     * because a queued request would only run after the work it is meant to stop.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev662530.app757573.Audio276282.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev662530.app757573.Audio276282.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev662530.app757573.Audio276282.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev662530.app757573.Audio276282.PlaylistManager.action.CANCEL";

    /**
     * Every broadcast the service sends also adds CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev662530.app757573.Audio276282.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev662530.app757573.Audio276282.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev662530.app757573.Audio276282.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev662530.app757573.Audio276282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev662530.app757573.Audio276282.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME = "com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME";
    /**
     * Carries a PlaylistStatus name, taken from the status field at send time.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Read as a long with a default of one day; a value of zero or less turns off the age check in
     * loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev662530.app757573.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Resource ids are read with a default of 0 and passed straight to Resources.getStringArray in
     * expand.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only takes effect together with a non-empty filename check in onHandleIntent.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev662530.app757573.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    //! Current playlist.
    private static Playlist currentPlaylist = null;
    
    //! Current playlist loader.
    private volatile Playlist.PlaylistLoader loader = null;
    
    //! Current expander.
    private volatile Playlist.PlaylistExpander expander = null;
    
    //! Cancellation flag.
    private volatile boolean cancelled = false;
    
    //! Status.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    //! Gets current playlist.
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    
    //! Constructor.
    public Audio276282_PlaylistManager() {
        // Name given to the IntentService worker thread.
        super("Audio276282_PlaylistManager");
    }
    
    //! Load playlist.
    //! \param filename Filename to load.
    //! \param maxAgeMillis If filename was last saved less than this many millisecs ago, will load.
    //! \return Playlist or NULL upon error.
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stays null on every path except a load that succeeds and passes the age check.
        Playlist playlist = null;

        // Kept in a field so onStartCommand and onDestroy can cancel the load from another thread
        // while it runs.
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // The time is taken before loading, so the age is measured against the start of
                // the request.
                final long now = System.currentTimeMillis();
                loader.load(Audio276282_PlaylistManager.this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: a file saved 2 hours ago gives age 7200000, within the one-day
                    // default of 86400000, so it is read and marked FRESH; a timestamp in the
                    // future gives a negative age and is treated as STALE.
                    final long age = (now - loader.timestamp);
                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                        playlist = loader.read(Audio276282_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (final FileNotFoundException ex) {
                // Caught before IOException because it is a subclass, so a missing file is
                // reported as NOT_FOUND and not as a load error.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (final IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet; a stored string that is not an enum name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * Replaces the shared playlist that the SAVE and EXPAND actions read.
     */
    static void setCurrentPlaylist(final Playlist value) {
        currentPlaylist = value;
    }
    
    //! Save playlist.
    //! \param playlist Playlist to save.
    //! \param filename Filename to save to.
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename gives ERROR_SAVING; the error broadcast then
        // omits the filename extra when it is null.
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is set here as well as in onHandleIntent so the save chained after an expand
            // also reports it; onDestroy relies on it to leave this loader alone.
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field with one wrapping the playlist, so the previous load's
            // loader is no longer reachable for cancellation.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null != loader) {
                try {
                    loader.save(Audio276282_PlaylistManager.this, filename);
                    
                    // Set before the broadcast so a receiver that calls getStatus sees SAVED.
                    setStatus(PlaylistStatus.SAVED);

                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);

                } catch (final IOException ex) {
                    ex.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    
    /**
     * Updates the field, then persists the name with commit, which writes synchronously on the
     * calling thread so later getStatus calls see the new value.
     */
    private void setStatus(final PlaylistStatus value) {
        status = value;
        
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("STATUS", value.name());
                editor.commit();
            }
        }
    }
    
    /**
     * EXTRA_STATUS comes from the status field, so callers set the status first; filename and
     * playlist id extras are added only when not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        
        if (null != filename) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (null != playlistId) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);            
        }            
        
        sendBroadcast(broadcast);
    }
    
    /**
     * These helpers read the persisted status, not the instance field, so they need only a context
     * and no running service.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return PlaylistStatus.EXPANDING == getStatus(context);
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = Audio276282_PlaylistManager.getStatus(context);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = Audio276282_PlaylistManager.getStatus(context);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }
    
    //! \see IntentService#onCreate()
    @Override
    public void onCreate() {
        super.onCreate();
    }

    //! \see IntentService#onDestroy()
    @Override
    public void onDestroy() {
        // A loader is not cancelled while saving, so a save in progress is not marked cancelled; a
        // running or pending expander is always cancelled.
        if (PlaylistStatus.SAVING != status) {
            if (null != loader && (loader.isRunning() || loader.isPending())) {
                // Cancels by setting the loader state directly, the same way onStartCommand does.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
            
        if (null != expander && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    //! \see IntentService#onHandleIntent
    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored.
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before the load starts, so isLoadingOrExpanding reports true while the
                // file is read.
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                
                // A null or empty filename skips loading and ends with ERROR_LOADING below.
                if (null != filename && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation wins over a result: a playlist loaded just before a cancel is
                    // discarded. An expander left cancelled by an earlier request on this instance
                    // also counts.
                    if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null != playlist) {
                        if (null != playlist) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The shared playlist changes only on a successful load.
                            currentPlaylist = playlist;

                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // EXTRA_STATUS tells receivers why no playlist was loaded: STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                } else {
                    // The error broadcast carries no filename extra when the filename is null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the shared playlist as it is at this moment; a null one ends
                // with ERROR_EXPANDING and an error broadcast with no extras.
                setStatus(PlaylistStatus.EXPANDING);
                
                final Playlist playlist = currentPlaylist;
                
                if (null != playlist) {
                    // The id is captured before expanding so the error broadcasts can name the
                    // source playlist.
                    final String playlistId = playlist.id;
                    
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: filename "" gives false whatever the flag; a missing filename with
                    // the flag true gives true, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    
                    final Playlist expanded;
                    // When already cancelled, expansion is skipped and the request ends here.
                    if (cancelled) {
                        // Returns early, so no save is attempted and the shared playlist is
                        // unchanged.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        expanded = expand(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    }
                    
                    // Checked before the result, so a cancelled expansion is reported even if
                    // expand returned a playlist.
                    if (null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null != expanded) {
                        // When a save follows, the persisted status moves on to SAVING and then
                        // SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        if (null != expanded) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the shared one before the optional
                            // save.
                            currentPlaylist = expanded;

                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            sendBroadcast(broadcast);
                        }
                        
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING if the playlist or filename is
                // missing.
                setStatus(PlaylistStatus.SAVING);
                
                // Saves whatever playlist is current; null leads to ERROR_SAVING and an error
                // broadcast.
                final Playlist playlist = currentPlaylist;
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                savePlaylist(playlist, filename);
                
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    
    //!
    //! Expands the playlist with the tracks from the given string array resources.
    //!
    private Playlist expand(final Playlist playlist, final int filesResId, final int titlesResId, final int descriptionsResId, final int trackTypesResId) {
        // Returns null only when getResources returns null; otherwise the result comes from the
        // expander's build.
        Playlist expanded = null;
        final Resources res = getResources();
        if (null != res) {
            // Stored in the field before the work starts so onStartCommand and onDestroy can
            // cancel it.
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (null != expander) {
                final String[] files = res.getStringArray(filesResId);
                final String[] titles = res.getStringArray(titlesResId);
                final String[] descriptions = res.getStringArray(descriptionsResId);
                final String[] trackTypes = res.getStringArray(trackTypesResId);
                
                // Metadata is copied from the source playlist, so the expanded playlist keeps its
                // id, title, annotation, image, creator and info.
                expander.annotation = playlist.annotation;
                expander.image = playlist.image;
                expander.creator = playlist.creator;
                expander.info = playlist.info;
                
                // expand returns the expander itself, so build can be chained on its result.
                expanded = expander
                        .expand(files, titles, descriptions, trackTypes)
                        .build();
            }
        }

        return expanded;
    }
    
    //! \see Service#onStartCommand
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, so a cancel takes effect while
        // onHandleIntent is still busy with an earlier request.
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag belongs to this service instance and is never reset.
                cancelled = true;
                
                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (null != expander) {
                    expander.cancel();
                }
                
                // stopSelf ends the service without waiting for queued requests; onDestroy then
                // cancels the loader and expander again under its own rules.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, but onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
