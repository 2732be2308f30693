/*
 * Runs playlist load, expand and save jobs as queued intents on the IntentService worker thread,
 * one at a time, and reports each outcome as a broadcast. onHandleIntent dispatches on the action.
 * LOAD reads a file through a PlaylistLoader and keeps it only if it is fresh enough. EXPAND
 * builds a new playlist from the current one plus four string-array resources, and SAVE writes the
 * current playlist to a file. The result lives in a static field shared through getPlaylist and
 * setPlaylist, and each status change is also stored in SharedPreferences so static helpers can
 * read progress without a service instance.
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

public class Audio276240_PlaylistManager extends IntentService {
  
  /**
   * Name of the private SharedPreferences file that holds the persisted status under the key
   * STATUS; setStatus writes it and getStatus reads it.
   */
  public final static String PREF_FILENAME = "com.mivorio.dev662530.app757573.Audio276240.PlaylistManager";
  
  /**
   * In-memory copy of the last status set by this instance; sendErrorBroadcast and the not-loaded
   * broadcast report it, and onDestroy checks it before touching the loader.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * Static, so it outlives a single service instance and is shared with callers of getPlaylist and
   * setPlaylist; EXPAND reads it as the source, LOAD and EXPAND replace it, SAVE writes it.
   */
  private static Playlist playlist;
  
  private volatile Playlist.PlaylistLoader loader;
  
  private volatile Playlist.PlaylistExpander expander;
  
  /**
   * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile;
   * nothing resets it, so it stays set for the rest of this service instance.
   */
  private volatile boolean cancelled;
  
  public Audio276240_PlaylistManager() {
    super("Audio276240_PlaylistManager");
  }
  
  static PlaylistStatus getStatus(ContextWrapper cw) {
    // Falls back to UNKNOWN when no status was ever stored; the stored text must be a
    // PlaylistStatus constant name, as setStatus writes it, or valueOf throws.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = cw.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains("STATUS")) {
        status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }
  
  static boolean isExpanding(ContextWrapper cw) {
    return getStatus(cw) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper cw) {
    PlaylistStatus s = getStatus(cw);
    // EXPANDING counts as loading here and also as saving in isSaving.
    return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSaving(ContextWrapper cw) {
    PlaylistStatus s = getStatus(cw);
    return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
  }
  
  static Playlist getPlaylist() {
    return playlist;
  }
  
  static void setPlaylist(Playlist p) {
    playlist = p;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
  }
  
  @Override
  public void onDestroy() {
    // A loader used for a save is not marked cancelled, so a file write in progress is left to
    // finish; pending or running loads and expansions are cancelled before the worker stops.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      // This runs on the main thread as the intent arrives rather than after queued work, so the
      // flag and cancel calls reach a job already running; the intent is still passed on and later
      // reaches onHandleIntent, where it does nothing.
      if ("com.mivorio.dev662530.app757573.Audio276240.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  // Loads the playlist from the given file; a playlist older than maxAge (if positive) is reported as stale.
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist p = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Taken before loading, so the time spent loading does not add to the measured age.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        // A cancelled header read sets no status here and a failed one sets ERROR_LOADING. p stays null.
        if (! loader.isCancelled() && ! loader.hasFailed()) {
          long age = now - loader.timestamp;
          // Example: with the default maxAge of 86400000 ms (24 hours) and a file stamped two
          // hours ago, age is 7200000 and the playlist is read as FRESH; a future timestamp gives
          // a negative age and STALE, while a maxAge of zero or less accepts any age.
          if (maxAge <= 0 || age >= 0 && age <= maxAge) {
            p = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
          }
          else {
            setStatus(PlaylistStatus.STALE);
          }
        }
        else if (! loader.isCancelled()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException g) {
        g.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return p;
  }
  
  private void savePlaylist(Playlist p, String filename) {
    // A null playlist or a null or empty filename skips the write and falls through to
    // ERROR_SAVING.
    if (p != null && filename != null && ! "".equals(filename)) {      
      // Set before writing so isSaving reports true and onDestroy leaves this loader alone.
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(p);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent b = new Intent();
        b.setAction("com.mivorio.dev662530.app757573.Audio276240.PlaylistManager.broadcast.PLAYLIST_SAVED");
        b.addCategory(Intent.CATEGORY_DEFAULT);
        b.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(b);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // Reached on invalid input or a failed write; the broadcast carries the filename, which may be
    // null.
    setStatus(PlaylistStatus.ERROR_SAVING);
    sendErrorBroadcast(filename, null);
    return;
  }
  
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("STATUS", status.name());
        // commit writes synchronously on the worker thread, so the stored status is in place
        // before any broadcast that follows the setStatus call.
        edit.commit();
      }
    }
  }
  
  /**
   * Callers must set the status first, because the broadcast reports the current value of the
   * status field.
   */
  private void sendErrorBroadcast(String filename, String playlistId) {
    Intent b = new Intent();
    b.setAction("com.mivorio.dev662530.app757573.Audio276240.PlaylistManager.broadcast.ERROR");
    b.addCategory(Intent.CATEGORY_DEFAULT);
    b.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      b.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      b.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(b);
  }


  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      
      final String action = intent.getAction();
      if ("com.mivorio.dev662530.app757573.Audio276240.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME");
        // The default is 24 hours in milliseconds.
        long maxAge = intent.getLongExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // A missing or empty filename is rejected before any loader is created.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          sendErrorBroadcast(filename, null);
        }
        else {
          Playlist p = loadPlaylist(filename, maxAge);
          // Cancellation wins over any result: even a playlist that was read is dropped and
          // reported as CANCELLED_LOADING.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            sendErrorBroadcast(filename, null);
          }
          else if (p != null) {
            if (p != null) {
              Intent b = new Intent();
              b.setAction("com.mivorio.dev662530.app757573.Audio276240.PlaylistManager.broadcast.PLAYLIST_LOADED");
              b.addCategory(Intent.CATEGORY_DEFAULT);
              // The static playlist changes only on success, so the previous one stays available
              // after a failed or cancelled load.
              this.playlist = p;
              b.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(b);
            }
          }
          else {
            Intent b = new Intent();
            b.setAction("com.mivorio.dev662530.app757573.Audio276240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            b.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries whatever loadPlaylist last set, such as STALE, NOT_FOUND or ERROR_LOADING.
            b.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS", status.name());
            b.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(b);
          }
        }
      }
      else if ("com.mivorio.dev662530.app757573.Audio276240.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        Playlist sourcePlaylist = playlist;
        Playlist targetPlaylist = null;
        if (sourcePlaylist != null) {
          // Kept so the error broadcasts below name the source playlist.
          String originalPlaylistHash = sourcePlaylist.id;
          
          // Each resource id defaults to 0 when its extra is absent; 0 is never a valid Android
          // resource id, so callers must pass all four.
          final int filesResId = intent.getIntExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResId = intent.getIntExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsResId = intent.getIntExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int typesResId = intent.getIntExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          
          String filename = intent.getStringExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME");
          // An empty filename turns saving off; a null filename does not, and savePlaylist then
          // reports ERROR_SAVING.
          final boolean save = ! "".equals(filename) && intent.getBooleanExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, sourcePlaylist.id);
            return;
          }
          else if (sourcePlaylist != null) {
            Resources r = getResources();
            if (r != null) {
              expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
              if (expander != null) {
                String[] files = r.getStringArray(filesResId);
                String[] titles = r.getStringArray(titlesResId);
                String[] descriptions = r.getStringArray(descriptionsResId);
                String[] types = r.getStringArray(typesResId);
                // Repeat and shuffle settings carry over from the source playlist to the expanded
                // one.
                expander.repeatMode = sourcePlaylist.repeatMode;
                expander.shuffleMode = sourcePlaylist.shuffleMode;
                targetPlaylist = expander.expand(files, titles, descriptions, types).build();
              }
            }
          }
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, originalPlaylistHash);
          }
          else if (targetPlaylist != null) {
            // The new playlist is published and announced before any save, so listeners get
            // PLAYLIST_EXPANDED even if the save that follows fails.
            setStatus(PlaylistStatus.EXPANDED);
            if (targetPlaylist != null) {
              Intent b = new Intent();
              b.setAction("com.mivorio.dev662530.app757573.Audio276240.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              b.addCategory(Intent.CATEGORY_DEFAULT);
              this.playlist = targetPlaylist;
              b.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.PLAYLIST_ID", targetPlaylist.id);
              sendBroadcast(b);
            }
            if (save) {
              savePlaylist(targetPlaylist, filename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendErrorBroadcast(null, originalPlaylistHash);
          }
        }
        else {
          // No playlist is loaded, so there is nothing to expand and the error carries no id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendErrorBroadcast(null, null);
        }
      }
      else if ("com.mivorio.dev662530.app757573.Audio276240.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        
        String filename = intent.getStringExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME");
        
        // Saves whatever the static playlist holds at this moment, which may have been set through
        // setPlaylist rather than by a load or expand.
        savePlaylist(this.playlist, filename);
      }
      else if ("com.mivorio.dev662530.app757573.Audio276240.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancelling is handled in onStartCommand.
      }
    }
  }
}
