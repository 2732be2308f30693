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
 * Runs each intent one at a time on a worker thread. The status is mirrored to SharedPreferences
 * so an activity can read it on start, and the playlist is held in a static field that every
 * instance shares.
 */
public class Audio276258_PlaylistManager extends IntentService {
  // Used to save and restore the status to Shared Preferences
  static final String PREFERENCES_NAME = "com.mivorio.dev662530.app757573.Audio276258.PlaylistManager";
  // Constants used by calling activity
  static final String EXTRA_FILENAME = "com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME";
  static final String EXTRA_FILES_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  static final String EXTRA_STATUS = "com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS";
  static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.PLAYLIST_ID";
  static final String EXTRA_MAX_AGE = "com.mivorio.dev662530.app757573.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev662530.app757573.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  static final String ACTION_CANCEL = "com.mivorio.dev662530.app757573.Audio276258.PlaylistManager.action.CANCEL";
  static final String ACTION_EXPAND = "com.mivorio.dev662530.app757573.Audio276258.PlaylistManager.action.EXPAND";
  static final String ACTION_LOAD = "com.mivorio.dev662530.app757573.Audio276258.PlaylistManager.action.LOAD";
  static final String ACTION_SAVE = "com.mivorio.dev662530.app757573.Audio276258.PlaylistManager.action.SAVE";
  // Constants used by broadcast
  static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev662530.app757573.Audio276258.PlaylistManager.broadcast.PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev662530.app757573.Audio276258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev662530.app757573.Audio276258.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev662530.app757573.Audio276258.PlaylistManager.broadcast.PLAYLIST_SAVED";
  static final String BROADCAST_ERROR = "com.mivorio.dev662530.app757573.Audio276258.PlaylistManager.broadcast.ERROR";
  // The current playlist
  private static Playlist currentPlaylist;
  // What are we doing at the moment?
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  // The playlist store being used by this service
  private volatile Playlist.PlaylistLoader store;
  // The playlist expander being used by this service
  private volatile Playlist.PlaylistExpander expander;
  // Has the service been cancelled?
  private volatile boolean cancelled;

  public Audio276258_PlaylistManager() {
    super("Audio276258_PlaylistManager");
  }

  /**
   * Null until a load or an expand succeeds.
   */
  static Playlist getPlaylist() {
    return currentPlaylist;
  }

  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus value = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (preferences != null && preferences.contains("STATUS")) {
      // valueOf throws if the stored text is not a constant name. Only setStatus writes this key,
      // and it always writes name().
      value = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return value;
  }

  static boolean isExpanding(ContextWrapper context) {
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus value = getStatus(context);
    // EXPANDING counts as both loading and saving because an expand can be followed by a save.
    return (value == PlaylistStatus.LOADING
        || value == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus value = getStatus(context);
    return (value == PlaylistStatus.SAVING
        || value == PlaylistStatus.EXPANDING);
  }

  static void setPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // Cancel a running load unless saving to file; always cancel a running expansion
    if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
      store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Ignore null intents
    if (intent == null) return;
    final String action = intent.getAction();

    // Load a playlist from an internal storage file
    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
      // The default is 60 * 60 * 1000 * 24 = 86,400,000 ms, one day. This fits in int arithmetic
      // before widening to long.
      long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 60 * 60 * 1000 * 24);

      // Do we have a file name to load from?
      if(saveFilename == null || "".equals(saveFilename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        // Tell anyone who is listening that we couldn't load the playlist
        broadcastError(saveFilename, null);
        return;
      }

      // Load the playlist
      Playlist loadedPlaylist = loadPlaylist(saveFilename, maxAge);

      // Stop if the service or any of its workers were cancelled
      if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(saveFilename, null);
        return;
      }

      // Tell anyone listening that the playlist has been loaded
      if (loadedPlaylist != null) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (loadedPlaylist != null) {
          // Place playlist in holder in case we are re-drawing an activity
          currentPlaylist = loadedPlaylist;
          broadcastIntent.putExtra(EXTRA_FILENAME, saveFilename);
        }
        sendBroadcast(broadcastIntent);
      }
      else {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, saveFilename);
        sendBroadcast(broadcastIntent);
      }
    }

    // Expand a tokenized playlist into a playlist that contains the real media addresses
    else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      // Localize the playlist to be expanded
      final Playlist inputPlaylist = currentPlaylist;
      // Make sure we have a playlist to expand
      if (inputPlaylist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      final String playlistId = inputPlaylist.id;

      // Get the resource ids
      final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

      // Optionally save the expanded playlist
      final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
      boolean saveAfter = false;
      // A null filename passes this test. savePlaylist then rejects it with ERROR_SAVING.
      if (!"".equals(saveFilename)) {
        saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
      }

      // Expand the loaded playlist
      Playlist expandedPlaylist = null;

      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, inputPlaylist.id);
        return;
      }
      else {
        // Get resources, so we can expand the playlist
        Resources resources = getResources();
        if (resources != null) {
          expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
          if (expander != null) {
            final String[] audioFiles = resources.getStringArray(filesResId);
            final String[] titles = resources.getStringArray(titlesResId);
            final String[] descriptions = resources.getStringArray(descriptionsResId);
            final String[] trackTypes = resources.getStringArray(trackTypesResId);
            // Copy the playlist properties, then expand the playlist
            final Playlist.PlaylistExpander currentExpander = expander;
            currentExpander.title = inputPlaylist.title;
            currentExpander.creator = inputPlaylist.creator;
            currentExpander.annotation = inputPlaylist.annotation;
            currentExpander.image = inputPlaylist.image;
            expandedPlaylist = currentExpander.expand(audioFiles, titles, descriptions, trackTypes).build();
          }
        }
      }

      // Tell anyone listening that the playlist has been expanded
      if (expander != null && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      else if (expandedPlaylist != null) {
        setStatus(PlaylistStatus.EXPANDED);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (expandedPlaylist != null) {
          // Place playlist in holder in case we are re-drawing an activity
          currentPlaylist = expandedPlaylist;
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        }
        sendBroadcast(broadcastIntent);
      }
      else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }

      // Save the playlist if required
      if (saveAfter) {
        savePlaylist(expandedPlaylist, saveFilename);
      }
    }

    // Save the current playlist to an internal storage file
    else if (ACTION_SAVE.equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      // Saves whatever playlist is current at this moment. A null playlist ends in ERROR_SAVING.
      savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    }
    else if (ACTION_CANCEL.equals(action)) {
      // Cancellation is handled in onStartCommand
    }
  }

  /**
   * Runs on the main thread as soon as the intent arrives, while onHandleIntent waits behind the
   * running job. Cancellation must happen here to reach a worker that is already busy.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // If onStartCommand is called for an Intent with ACTION_CANCEL, then cancel any active workers
    // and stop the service.
    if (intent != null
        && ACTION_CANCEL.equals(intent.getAction())) {
      // Nothing resets this, so it stays true for the rest of this service instance.
      cancelled = true;
      if (store != null) store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (expander != null) expander.cancel();
      // The cancel intent is still queued by super below and is ignored in onHandleIntent.
      stopSelf();
    }
    return (super.onStartCommand(intent, flags, startId));
  }

  // Transitions the state machine table to a new state
  private void setStatus(PlaylistStatus status) {
    // Set the new status in our internal state
    this.status = status;

    // Save it in Shared Preferences so the Activity can read the status when it starts
    SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (preferences == null) return;
    SharedPreferences.Editor editor = preferences.edit();
    if (editor != null) {
      editor.putString("STATUS", status.name());
      // commit is synchronous, so the stored status is on disk before any broadcast that follows
      // this call.
      editor.commit();
    }
  }

  // Loads the playlist from an internal storage file, if it is not older than maxAge
  private Playlist loadPlaylist(String saveFilename, long maxAge) {
    // Load the playlist using the PlaylistLoader class
    Playlist savedPlaylist = null;
    store = new Playlist.PlaylistLoader();
    if (store != null) {
      try {
        // The time is taken before the read so a slow read does not add to the file's age.
        long nowMillis = System.currentTimeMillis();
        store.load(this, saveFilename);
        // Stop if loading was cancelled or failed
        if (store.isCancelled()) return null;
        if (store.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          return null;
        }
        long ageMillis = nowMillis - store.timestamp;
        // A maxAge of zero or less accepts any age. A timestamp in the future gives a negative age
        // and counts as stale. For example, with a one-day maxAge, a file two hours old has age
        // 7,200,000, which is at most 86,400,000, so it is FRESH.
        if (maxAge <= 0L
          || (ageMillis >= 0L && ageMillis <= maxAge)) {
          savedPlaylist = store.read(this);
          setStatus(PlaylistStatus.FRESH);
        }
        else {
          setStatus(PlaylistStatus.STALE);
        }
      } catch (FileNotFoundException fnfe) {
        // Caught ahead of its superclass IOException so a missing file reports NOT_FOUND instead
        // of ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return savedPlaylist;
  }

  private void savePlaylist(Playlist savePlaylist, String saveFilename) {
    // Save the playlist to an internal storage file
    // Make sure we have a playlist and a filename to work with
    if (savePlaylist == null || saveFilename == null || "".equals(saveFilename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(saveFilename, null);
      return;
    }
    // Set before the loader is replaced so onDestroy sees SAVING and does not cancel the write.
    setStatus(PlaylistStatus.SAVING);
    // Save the playlist using the PlaylistLoader class
    store = new Playlist.PlaylistLoader(savePlaylist);
    if (store == null) {
      return;
    }
    try {
      store.save(this, saveFilename);
      setStatus(PlaylistStatus.SAVED);
      // Broadcast a message saying the playlist has been saved
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_FILENAME, saveFilename);
      sendBroadcast(broadcastIntent);
      // Skips the error path below. Only an IOException from write reaches it.
      return;
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(saveFilename, null);
  }

  // Send a broadcast to anyone listening saying there was an error with the playlist
  private void broadcastError(String saveFilename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status is read at send time, so callers set the final status before calling this.
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (!(saveFilename == null)) {
      broadcastIntent.putExtra(EXTRA_FILENAME, saveFilename);
    }
    if (!(playlistId == null)) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    sendBroadcast(broadcastIntent);
  }

}
