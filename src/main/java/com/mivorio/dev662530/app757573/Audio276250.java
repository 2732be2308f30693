/*
 * Shows a fixed set of tracks as a list with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService. The playlist is either built at once
 * from resource arrays in onCreate or, when expandable, loaded and expanded by the
 * Audio276250_PlaylistManager service, which hands it back through a static getter and PLAYLIST_*
 * broadcasts handled by PlaylistManagerReceiver. AudioServiceReceiver keeps the seek bar, title,
 * time labels and play/pause buttons in step, but only while the service holds this activity's
 * playlist. Row context menus set a track as ringtone, notification or alarm after write-settings
 * and storage permission steps, share it, show track info in dialogs filled by background tasks,
 * or manage cache downloads. onStart binds the service and registers the receivers; onStop saves,
 * unbinds and unregisters them.
 */
package com.mivorio.dev662530.app757573;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev662530.app757573.AudioService.PlaybackState;
import com.mivorio.dev662530.app757573.Playlist.AdvanceReason;
import com.mivorio.dev662530.app757573.Playlist.RepeatMode;
import com.mivorio.dev662530.app757573.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements the button listener for the transport and mode controls, plus the adapter's row click
 * and row context menu callbacks.
 */
public class Audio276250 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * The three REQUEST_SAVE_* codes serve twice: as pendingRequestType values and as the request
   * codes given to ActivityCompat.requestPermissions, so onRequestPermissionsResult can switch on
   * them to pick the sound type.
   */
  private static final int REQUEST_SAVE_RINGTONE = 1;
  private static final int REQUEST_SAVE_NOTIFICATION = 2;
  private static final int REQUEST_SAVE_ALARM = 3;
  /**
   * Request code for the system write-settings screen; onActivityResult matches it and, if
   * permission is now held, resumes the pending request.
   */
  private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
  /**
   * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; they share values with request
   * codes but live in a separate id space.
   */
  private static final int DIALOG_AUDIO_CONTEXT_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  private static boolean flagEnabled = true;
  /**
   * Shared by every instance; isParentReachable asks it with the key "material".
   */
  private static MivorioActivity.ParentLookup parentChecker = new MivorioActivity.ParentLookup();

  /**
   * Each of these four flags gates both adding its context menu entry in onCreateItemContextMenu
   * and acting on it in onContextItemSelected.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = false;
  /**
   * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed
   * from the menu.
   */
  private boolean shareMenuEnabled = false;
  /**
   * When true, the next service connection or refreshPlaylistView starts track 0 and then clears
   * it; onCreate resets it to false.
   */
  private boolean resumeOnConnect;

  /**
   * Remembers a spinner request made before refreshMenuItem existed; onCreateOptionsMenu starts
   * the spinner then. Kept across recreation in instance state.
   */
  private boolean startProgressWhenReady;
  /**
   * Keeps the refresh menu item; when false, onCreateOptionsMenu removes it.
   */
  private boolean needRefreshAction;
  /**
   * True when the track list comes from the playlist manager service rather than being built in
   * onCreate; onRestart and onStop only reload, expand or save in that case.
   */
  private boolean playlistExpandable;
  private int toolbarColor;
  /**
   * Passed to DefaultNames.getName to form the fallback share text when no track text can be
   * built.
   */
  int defaultColor = -1;
  /**
   * Pending context menu request (type and row) carried across the write-settings screen and the
   * permission dialogs; -1 in both means nothing is pending, and each outcome path resets them to
   * -1.
   */
  private int pendingRequestType = -1;
  private int pendingPosition = -1;
  private PlayerType playerMode = PlayerType.STREAM;
  private String statusText;
  private Toast toast = null;
  /**
   * themeColor tints the active controls and iconColor the inactive shuffle and repeat icons;
   * applyThemeColors overwrites both in onCreate and on each toolbar swatch.
   */
  private int themeColor = -536870913;
  private int iconColor = -536870913;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Set while the activity hands over a non-configuration instance, cleared again on pause.
   */
  private boolean retainingInstance;
  private Playlist playlist;
  private CacheSession cacheSession;
  private CacheSyncTask cacheSyncTask;
  /**
   * Track whose info is being fetched. onSaveInstanceState stores it so a recreated activity
   * reopens the progress dialog and restarts the fetch from onPrepareDialog.
   */
  AudioItem pendingTrackItem;
  /**
   * Running info fetch; cancelled when the progress dialog is cancelled or the activity is
   * destroyed, and cleared by showTrackInfo once results arrive.
   */
  TrackInfoTask metadataTask;
  /**
   * Live-stream uri that hasNewHtml rejects; volatile makes a write from another thread visible to
   * the UI thread. Saved in instance state under "LastBad7Html".
   */
  volatile String lastFailedUrl;
  /**
   * Content view of the track info dialog, inflated anew in onCreateDialog; onPrepareDialog fills
   * it and onSaveInstanceState reads its scroll offset.
   */
  private View trackInfoView;
  /**
   * Text and scroll position of the track info dialog, kept in fields and instance state so a
   * recreated dialog shows the same content; showingTrackInfo stays true while the dialog is up.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  boolean showingTrackInfo;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Set from the binder on connection and nulled in onDestroy; callers check it for null because
   * the bind completes asynchronously.
   */
  private AudioService audioService;
  /**
   * audioServiceBound turns true on connection; audioServiceBinding marks a bind in flight so
   * onStart does not bind twice. onStop clears both.
   */
  private boolean audioServiceBound = false;
  private boolean audioServiceBinding = false;
  /**
   * Set by cacheServiceConnection; while it is null, download and delete actions fall back to
   * sending intents to AudioCacheService.
   */
  private AudioCacheService audioCacheService;
  private boolean cacheServiceBound;
  /**
   * Views looked up lazily through findViewById; onStop nulls seekBar and titleView so they are
   * fetched again, and a null titleView also makes updateSeekBar reset the title.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Next visibility the blinker applies to the current time label.
   */
  private boolean blinkVisible = false;

  /**
   * Created on the thread that constructs the activity, so posted runnables run on the UI thread;
   * used to move dialog work out of task callbacks.
   */
  private final Handler handler = new Handler();
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  /**
   * Display rotation recorded in onCreate.
   */
  private int displayRotation = -1;

  /**
   * On connection the activity reconciles its playlist with the service's, since the service may
   * already be holding and playing a playlist when the activity binds.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(final ComponentName className, IBinder service) {
      // The binder carries a reference to the service instance, which works only within this
      // process.
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      audioServiceBound = true;
      // Refreshes seek bar, times and buttons from the service before the playlist is reconciled.
      updateSeekBar();

      // A paused track on this playlist keeps the time label blinking after reconnection.
      if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
        if (blinker != null) {
          blinker.start();
        }
      }

      if ((playlist != null) && (audioService != null)) {
        Playlist servicePlaylist = audioService.getPlaylist();

        // Three cases: the service has no tracks, so it takes this playlist without auto play; it
        // already holds the same playlist, so this activity adopts the service's instance and
        // points the adapter at it; or it holds another playlist, which is left untouched.
        if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        } else if (playlist.isSameAs(servicePlaylist)) {
          //  The service is already playing this playlist, so use its instance to keep its state.
          playlist = servicePlaylist;
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (playlistAdapter != null) {
            playlistAdapter.setPlaylist(servicePlaylist);
          }
        }

        // Starts track 0 once, if requested, after the playlist is in place.
        if (resumeOnConnect) {
          playTrackAt(0);
          resumeOnConnect = false;
        }
      }

      // Icons follow the saved preferences rather than the playlist, since the playlist instance
      // may just have been swapped.
      updateShuffleIcon(getSavedShuffleMode());
      updateRepeatIcon(getSavedRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(final ComponentName className) {
      audioServiceBound = false;
    }
  };

  /**
   * On connection it asks the cache service to save under a fixed file name; on disconnect the
   * cache session is dropped.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(final ComponentName className, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheServiceBound = true;

      audioCacheService.requestSave("Audio276250_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheServiceBound = false;
      cacheSession = null;
    }
  };

  //  Blinks the current time display while playback is paused.
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      // Each tick flips the label: with blinkVisible false the tick hides it and sets true, and
      // the next tick shows it and sets false, so it blinks at the BlinkTimer's rate.
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }

        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * False for null and for a value equal to lastFailedUrl.
   */
  private boolean hasNewHtml(String url) {
    return (url != null) && (!url.equals(lastFailedUrl));
  }

  /**
   * Background pass that brings cache entries for this playlist in line with the cache preferences
   * and the service's playback. The activity field must be assigned before execute, since
   * doInBackground dereferences it without a null check. The returned Boolean tells onPostExecute
   * whether to redraw the list.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio276250 activity;

    @Override
    protected final Object doInBackground(Object[] args) {
      // Set whenever a cache entry is written, so the list redraws only after a change.
      boolean madeChanges = false;

      if ((activity.playlist != null) && (activity.audioCacheService != null)) {
        boolean cleanupEnabled = CachePreferences.isAutoDelete();
        boolean queueEnabled = CachePreferences.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          // Live play states are only touched when the service is playing this same playlist.
          boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

          AudioItem currentItem;

          if (isCurrentPlaylist) {
            currentItem = activity.audioService.getCurrentItem();
          } else {
            // Compares against AudioItem.empty() when the service holds another playlist;
            // isCurrentTrack is only acted on together with isCurrentPlaylist below.
            currentItem = AudioItem.empty();
          }

          int itemCount = activity.playlist.size();

          // Checks isCancelled on every item so a cancel from onStop ends the loop early.
          for (int i = 0; (i < itemCount) && (!isCancelled()); i++) {
            AudioItem item = activity.playlist.getItem(i);

            if (item != null) {
              String fromUri = item.uri;
              boolean isCurrentTrack = item.isSameAs(currentItem);

              if (activity.audioCacheService.hasItem(fromUri)) {
                CacheItem cacheData = activity.audioCacheService.getItem(fromUri);

                // A complete flag survives only when auto-delete is on and the file exists:
                // auto-delete off clears it, auto-delete on with the file present keeps it, and
                // auto-delete on with the file missing clears it.
                if (cacheData.complete &&
                    !(cleanupEnabled && activity.isCacheFileExists(fromUri))) {
                  activity.audioCacheService.setComplete(fromUri, false);
                  madeChanges = true;
                }

                CacheItem.CacheState cacheState = cacheData.state;

                // Queued downloads start only with auto-download on, and only for downloadable
                // items that are not live streams, with the same arguments as the plain download
                // menu action.
                if (queueEnabled &&
                    (cacheState == CacheItem.CacheState.QUEUED)) {
                  //  This file is marked as queued for download

                  if (item.isDownloadable() &&
                      (!(item.source.isLiveStream()))) {
                    //  Track is a podcast item, so download the file.

                    activity.audioCacheService.download(item.uri, false, false);
                  }
                } else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                    (cacheState == CacheItem.CacheState.STREAMING)) {
                  //  The current song is marked as "playing" or "streaming".

                  if ((!isCurrentPlaylist) ||
                      (!isCurrentTrack)) {
                    // A PLAYING or STREAMING mark left on any other track is reset to STOPPED, so
                    // only the service's current row shows as active.
                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                    madeChanges = true;
                  }
                }
              }

              // The current track's status is rewritten from the service on every pass, so
              // madeChanges is true whenever the service is playing or paused; a stopped service
              // leaves the entry as it was.
              if (isCurrentPlaylist &&
                  isCurrentTrack) {
                //  This is the currently active track on the current playlist.

                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                    madeChanges = true;
                  } else {
                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                    madeChanges = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                  madeChanges = true;
                }
              }
            }
          }
        } else {
          // Without a bound audio service only the complete-flag check runs, using the same rule
          // as above.
          int itemCount = activity.playlist.size();

          for (int i = 0; (i < itemCount) && (!isCancelled()); i++) {
            AudioItem item = activity.playlist.getItem(i);

            if (item != null) {
              String fromUri = item.uri;

              if (activity.audioCacheService.hasItem(fromUri)) {
                CacheItem cacheData = activity.audioCacheService.getItem(fromUri);
                boolean fullyCached = cacheData.complete;

                if (fullyCached &&
                    !(cleanupEnabled && activity.isCacheFileExists(fromUri))) {
                  activity.audioCacheService.setComplete(fromUri, false);
                  madeChanges = true;
                }
              }
            }
          }
        }
      }

      // Boxed because the task is a raw AsyncTask whose result type is Object.
      return new Boolean(madeChanges);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean madeChanges = (Boolean) result;

      // A cancelled task skips the redraw even if it finished its loop.
      if (!isCancelled()) {
        if (madeChanges &&
            (activity.recyclerView != null)) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  /**
   * Mirrors the service's broadcasts into the controls. Every action is ignored unless the service
   * holds this activity's playlist, so another playlist's playback never moves this screen's seek
   * bar or title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (isPlayingCurrentPlaylist()) {
        if ("com.mivorio.dev662530.app757573.broadcast.STATE_CHANGED".equals(action)) {
          String stateStr = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.STATE");
          intent.getIntExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
          // A missing STATE extra, or one that names no PlaybackState constant, is ignored.
          if (stateStr == null) {
            return;
          }
          PlaybackState state;
          try {
            state = PlaybackState.valueOf(stateStr);
          } catch (IllegalArgumentException e) {
            return;
          }

          // Preparing and Playing show the pause button and stop blinking; Paused shows play and
          // starts blinking; Stopped zeroes the seek bar and time and shows play.
          switch (state) {
            case Preparing: {
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }

              updatePlayPauseButtons(true);

              if ((blinker != null) && (currentTimeView != null)) {
                blinker.stop();

                currentTimeView.setVisibility(View.VISIBLE);
              }

              if (seekBar != null) {
                seekBar.setProgress(0);
              }

              setCurrentTimeText("0:00");

              break;
            }

            case Paused: {
              updatePlayPauseButtons(false);
              if (blinker != null) {
                blinker.start();
              }

              break;
            }

            case Playing: {
              // updateSeekBar restarts the once-a-second progressUpdater, which stops by itself
              // when playback ends.
              updateSeekBar();
              updatePlayPauseButtons(true);

              if ((blinker != null) && (currentTimeView != null)) {
                blinker.stop();

                currentTimeView.setVisibility(View.VISIBLE);
              }
              break;
            }

            case Stopped: {
              if (seekBar == null) {
                // seekBar may have been nulled by onStop, so it is looked up again before zeroing.
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }

              if (seekBar != null) {
                seekBar.setProgress(0);
              }

              setCurrentTimeText("0:00");
              updatePlayPauseButtons(false);

              if ((blinker != null) && (currentTimeView != null)) {
                blinker.stop();

                currentTimeView.setVisibility(View.VISIBLE);
              }

              // The title is blanked unless it already shows the no-track text, which is left in
              // place.
              if (statusText != null) {
                if (!statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle("");
                }
              }

              break;
            }

            default:
              break;
          }

          // Rows redraw after every state change so the playing marker follows the service.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();

          if ((adapter != null)) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.mivorio.dev662530.app757573.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            // Progress comes from the SEEK_POSITION extra, 0 if absent, and the same value is
            // formatted for the time label.
            int progress = intent.getIntExtra("com.mivorio.dev662530.app757573.extra.SEEK_POSITION", 0);

            seekBar.setProgress(progress);
            setCurrentTimeText(TimeFormatter.format(progress));
          }
        } else if ("com.mivorio.dev662530.app757573.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String nowPlaying = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.NOW_PLAYING_TEXT");

          // An empty text shows the no-track string; with the service stopped, a non-empty text is
          // dropped to blank unless the title already shows the no-track string.
          if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
            nowPlaying = getString(R.string.no_track);
          } else {
            if (audioService != null) {
              PlaybackState playbackState = audioService.getPlaybackState();

              if (playbackState == PlaybackState.Stopped) {
                if (statusText != null) {
                  if (!statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                  }
                }
              }
            }
          }

          setTrackTitle(nowPlaying);
        } else if ("com.mivorio.dev662530.app757573.broadcast.TRACK_CHANGED".equals(action)) {
        } else if ("com.mivorio.dev662530.app757573.broadcast.ERROR".equals(action)) {
          // An error message replaces the title; a missing message leaves the title unchanged.
          String error = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.ERROR_MESSAGE");

          if (error != null) {
            setTrackTitle(error);
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev662530.app757573.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Receives the manager service's results. LOADED and EXPANDED take the new playlist from
   * Audio276250_PlaylistManager.getPlaylist, reapply the saved shuffle and repeat modes, pass it
   * to the service and redraw; NOT_LOADED starts an expansion instead.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev662530.app757573.Audio276250.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // resetPending stays true when a service exists and holds either no playlist or this same
        // one; a service playing another playlist sets it false so that playback is not replaced.
        // It is never true with a null service, which guards the later dereference.
        boolean resetPending = true;

        if ((audioService == null) ||
            ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist)))) {
          resetPending = false;
        }

        RepeatMode repeatMode = getSavedRepeatMode();
        ShuffleMode shuffleMode = getSavedShuffleMode();
        Playlist newPlaylist = Audio276250_PlaylistManager.getPlaylist();

        if (newPlaylist != null) {
          playlist = newPlaylist;
          // Saved preferences override whatever modes the loaded playlist carried.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncWithServicePlaylist(playlist);

          refreshPlaylistView();

          updateShuffleIcon(getSavedShuffleMode());
          updateRepeatIcon(getSavedRepeatMode());
          // Written back through the manager so the saved copy carries the current modes.
          savePlaylist();

          if (resetPending) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          updateSeekBar();

          //  If this playlist is playing and paused, the time display keeps blinking.
          if ((audioService != null) &&
              (isPlayingCurrentPlaylist()) &&
              (audioService.getPlaybackState() == PlaybackState.Paused)) {
            if (blinker != null) {
              blinker.start();
            }
          }
        }
      } else if ("com.mivorio.dev662530.app757573.Audio276250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
        expandPlaylist();
      } else if ("com.mivorio.dev662530.app757573.Audio276250.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same handling as LOADED, except that no save is sent here, because the expand request
        // itself asks the manager to save afterwards, and the spinner stops even when no playlist
        // came back.
        boolean resetPending = true;

        if ((audioService == null) ||
            ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist)))) {
          resetPending = false;
        }

        RepeatMode repeatMode = getSavedRepeatMode();
        ShuffleMode shuffleMode = getSavedShuffleMode();
        Playlist newPlaylist = Audio276250_PlaylistManager.getPlaylist();

        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncWithServicePlaylist(playlist);

          refreshPlaylistView();

          updateShuffleIcon(getSavedShuffleMode());
          updateRepeatIcon(getSavedRepeatMode());

          if (resetPending) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        stopRefreshSpinner();
      } else if ("com.mivorio.dev662530.app757573.Audio276250.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev662530.app757573.Audio276250.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only ERROR_EXPANDING acts, by stopping the spinner; other statuses are ignored.
        String statusStr = intent.getStringExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS");

        if (statusStr != null) {
          // A STATUS extra that names no PlaylistStatus constant is ignored.
          PlaylistStatus playlistStatus;
          try {
            playlistStatus = PlaylistStatus.valueOf(statusStr);
          } catch (IllegalArgumentException e) {
            return;
          }

          switch (playlistStatus) {
            case ERROR_EXPANDING: {
              stopRefreshSpinner();

              break;
            }

            default: {
              break;
            }
          }
        }
      }
    }
  }

  //  Hands the given playlist to the audio service, keeping the service's current track position.
  private void syncWithServicePlaylist(Playlist newPlaylist) {
    // Both callers pass the playlist field itself, so playlist and newPlaylist name the same list
    // here.
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null) {
        Playlist.reset();

        // With equal contents the service's position is left as is; otherwise a playlist of
        // different identity makes the method return before setPlaylist, so the service keeps its
        // own list.
        if (!servicePlaylist.contentEquals(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }

          // The service's index is reused only when it still points at the service's current item;
          // otherwise the item is looked up in the new list by item, then by uri. For example,
          // service index 3 holding another item while the current item sits at 5 gives index 5;
          // not found gives -1 and the new list's index stays as it was.
          int playlistIndex = servicePlaylist.getCurrentIndex();

          if ((playlistIndex == -1) ||
              (!AudioItem.isSameTrack(servicePlaylist.getItem(playlistIndex), audioService.getCurrentItem()))) {
            AudioItem currentItem = audioService.getCurrentItem();

            if (currentItem != null) {
              playlistIndex = newPlaylist.indexOf(currentItem);

              if (playlistIndex == -1) {
                playlistIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              playlistIndex = -1;
            }
          }

          if (newPlaylist.isValidIndex(playlistIndex)) {
            newPlaylist.setCurrentIndex(playlistIndex);
          }
        }

        // The new list takes over the service's playback state so rows show the same state.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }

      // Reached when the service has no playlist, when the contents match, or after the index was
      // carried over.
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * True only with a bound service whose playlist isSameAs this activity's; most UI updates from
   * the service are gated on it.
   */
  private boolean isPlayingCurrentPlaylist() {
    return ((audioService != null) &&
        (playlist != null) &&
        (playlist.isSameAs(audioService.getPlaylist())));
  }

  /**
   * Returning from the system write-settings screen: with permission now held, the pending request
   * moves on to the storage permission step; otherwise it is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_CODE_WRITE_SETTINGS: {
        if (canWriteSettings()) {
          if (pendingRequestType != -1 &&
              pendingPosition != -1) {
            handleStoragePermission(pendingRequestType, pendingPosition);
          }
        } else {
          pendingRequestType = -1;
          pendingPosition = -1;
        }

        break;
      }

      default:
        break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Handles the buttons wired in onCreate; play, pause and stop do nothing without a bound
   * service.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();

      if (id == R.id.play) {
        if (audioService != null) {
          // Play replaces whatever the service held with this playlist and starts it at its
          // current index, or 0 when there is no playlist.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;

          Intent intent = new Intent(audioService.getPlayAction(),
              null,
              this,
              audioService.getClass());
          intent.putExtra("com.mivorio.dev662530.app757573.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);

          startService(intent);

          buildEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(),
              null,
              Audio276250.this,
              audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(),
              null,
              this,
              audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        boolean playlistExpanded = false;

        // With the service on this playlist the step goes through the service; otherwise only the
        // local cursor moves and the list redraws to show it, without playing.
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(audioService.getPreviousAction(),
              null,
              this,
              audioService.getClass()));
        } else {
          if (playlist != null) {
            playlist.previous();

            playlistExpanded = true;
          } else {
            Toast.makeText(Audio276250.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }

        if (playlistExpanded) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();

          if ((adapter != null)) {
            adapter.notifyDataSetChanged();
          }
        }
      } else if (id == R.id.next) {
        // Next mirrors previous, advancing the local cursor with a MANUAL reason when the service
        // holds another playlist.
        boolean playlistExpanded = false;

        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(audioService.getNextAction(),
              null,
              this,
              audioService.getClass()));
        } else {
          if (playlist != null) {
            playlist.advance(AdvanceReason.MANUAL);
            playlistExpanded = true;
          } else {
            Toast.makeText(Audio276250.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }

        if (playlistExpanded) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();

          if ((adapter != null)) {
            adapter.notifyDataSetChanged();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        // Toggles between SEQUENTIAL and SHUFFLE starting from the saved mode, not the playlist's.
        ShuffleMode shuffleMode = getSavedShuffleMode();
        String toastMsg;

        if (shuffleMode == ShuffleMode.SEQUENTIAL) {
          shuffleMode = ShuffleMode.SHUFFLE;
          toastMsg = getString(R.string.audio_shuffle_is_on);
        } else {
          shuffleMode = ShuffleMode.SEQUENTIAL;
          toastMsg = getString(R.string.audio_shuffle_is_off);
        }

        setShuffleMode(shuffleMode, toastMsg);
      } else if (id == R.id.indicator_repeat) {
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast.
        RepeatMode repeatMode = getSavedRepeatMode();
        String toastMsg;

        switch (repeatMode) {
          case OFF: {
            toastMsg = getString(R.string.repeating_current_song);
            repeatMode = RepeatMode.ONE_TRACK;
            setRepeatMode(repeatMode, toastMsg);
            break;
          }

          case ONE_TRACK: {
            toastMsg = getString(R.string.repeating_all_songs);
            repeatMode = RepeatMode.ALL_TRACKS;
            setRepeatMode(repeatMode, toastMsg);
            break;
          }

          case ALL_TRACKS: {
            toastMsg = getString(R.string.repeat_is_off);
            repeatMode = RepeatMode.OFF;
            setRepeatMode(repeatMode, toastMsg);
            break;
          }

          default:
            break;
        }
      }
    }
  }

  /**
   * Runs once a second while the service reports playing: each run copies the position to the seek
   * bar and time label and reposts itself. The first run after playback stops does not repost, and
   * updateSeekBar starts the chain again. A position of -1 shows 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int pos = audioService.getPosition();

          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTimeText(TimeFormatter.format(pos));
          } else {
            seekBar.setProgress(pos);
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Checks run in order: external storage mounted, playlist present, row index valid, item not a
   * live stream, and for ringtones a phone radio. Only then is SetRingtoneService started with the
   * item, the playlist folder and the RingtoneManager type; each failed check shows its own toast.
   */
  private void setAsSound(int position, int soundType) {
    String state = Environment.getExternalStorageState();

    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem item = null;

        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        }

        if (item != null) {
          if (item.source.isLiveStream()) {
            String soundTypeName = getSoundTypeName(soundType);

            Toast.makeText(Audio276250.this,
                getString(R.string.unable_to_set_live_stream, soundTypeName),
                Toast.LENGTH_LONG).show();
          } else {
            if (!hasTelephony() &&
                (soundType == RingtoneManager.TYPE_RINGTONE)) {
              Toast.makeText(Audio276250.this,
                  R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG).show();
            } else {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_TYPE", soundType);
              startService(intent);
            }
          }
        } else {
          Toast.makeText(Audio276250.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(Audio276250.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      String soundTypeName = getSoundTypeName(soundType);

      Toast.makeText(Audio276250.this,
          getString(R.string.unable_to_set_no_external_storage,
              soundTypeName),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Looks the view up once and caches it; a missing view leaves the text unset.
   */
  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * Negative positions are ignored; any other row starts playing.
   */
  @Override
  public final void onItemClick(int position) {
    if (position >= 0) {
      playTrackAt(position);

      buildEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Each entry's group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
   * info) and its item id is the row position, which onContextItemSelected decodes. Entries appear
   * only for a valid row, and the ringtone one also needs a phone radio.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null) {
      if (playlist.isValidIndex(position)) {
        AudioItem item = playlist.getItem(position);

        if (item != null) {
          menu.setHeaderTitle(item.title);

          menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasTelephony()) {
          menu.add(1,
              position,
              0,
              R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
          menu.add(2,
              position,
              0,
              R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
          menu.add(3,
              position,
              0,
              R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
          menu.add(4,
              position,
              0,
              R.string.audio_context_menu_share);
        }
      }
    }
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio276250_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  /**
   * Resource array of class names handed to the base activity.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Lowercases "Audio" and appends "_event", giving "audio_event".
   */
  private static String buildEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps the three RingtoneManager types to display strings; any other value throws
   * IllegalArgumentException. The callers of setAsSound here pass only these three types.
   */
  private String getSoundTypeName(int soundType) {
    String soundTypeName;

    switch (soundType) {
      case RingtoneManager.TYPE_ALARM: {
        soundTypeName = getString(R.string.alarm_sound);

        break;
      }

      case RingtoneManager.TYPE_NOTIFICATION: {
        soundTypeName = getString(R.string.notification_sound);

        break;
      }

      case RingtoneManager.TYPE_RINGTONE: {
        soundTypeName = getString(R.string.ringtone);

        break;
      }

      default: {
        throw new IllegalArgumentException("Invalid type: " + soundType);
      }
    }

    return soundTypeName;
  }

  /**
   * Stores the text in statusText even when the view is missing, so the Stopped handling and
   * instance state still see it.
   */
  private void setTrackTitle(String title) {
    statusText = title;

    if (titleView == null) {
      titleView = ((TextView) findViewById(R.id.track_title));
    }

    if (titleView != null) {
      titleView.setText(title);
    }
  }

  /**
   * Called from the metadata listeners with the fetched result. The task references are cleared at
   * once, and the dialog work is posted to the UI thread: the progress dialog is removed, the info
   * fields filled and the info dialog shown. An empty result, tested by identity against
   * LoadResult.empty(), gives just the track title and no server block.
   */
  void showTrackInfo(final AudioItem item, final LoadResult info) {
    metadataTask = null;
    pendingTrackItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);

          if ((info != null) && (info != LoadResult.empty())) {
            String htdnl = System.getProperty("line.separator");

            // For example, item title "Station" and song "Tune" give "Station", two line
            // separators, then "Tune".
            if (info.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + htdnl + htdnl + info.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }

            // The server block starts with online or offline (online == 0 means offline), then one
            // line each for current listeners, peak, maximum and bitrate.
            trackInfoShoutcast = (info.online == 0) ? getString(R.string.metadata_status_offline) :
                getString(R.string.metadata_status_online);
            trackInfoShoutcast += (htdnl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
            trackInfoShoutcast += (htdnl + getString(R.string.metadata_peak_listeners, info.peakListeners));
            trackInfoShoutcast += (htdnl + getString(R.string.metadata_max_listeners, info.maxListeners));
            trackInfoShoutcast += (htdnl + getString(R.string.metadata_bitrate, info.bitrate));
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }

          // Artist, album and year are cleared so a previous track's values do not show; the
          // description comes from the item.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;

          trackInfoScrollY = 0;
          showingTrackInfo = true;

          showDialog(DIALOG_AUDIO_CONTEXT_TRACK_INFO);

          hasNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Called when the app cannot write system settings. Stores the pending request and offers to
   * open the system write-settings screen for this package with REQUEST_CODE_WRITE_SETTINGS;
   * onActivityResult resumes from there. The negative button, any other button and cancel drop the
   * request.
   */
  private void handleWriteSettingsPermission(int requestType, int position) {
    pendingRequestType = requestType;
    pendingPosition = position;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.mivorio.dev662530.app757573"));
                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                break;
              }

              case DialogInterface.BUTTON_NEGATIVE: {
                pendingRequestType = -1;
                pendingPosition = -1;
                break;
              }

              default: {
                pendingRequestType = -1;
                pendingPosition = -1;
                break;
              }
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRequestType = -1;
            pendingPosition = -1;
          }
        });
  }

  /**
   * Stores the request, then either asks for WRITE_EXTERNAL_STORAGE with requestType as request
   * code (after a rationale dialog when the platform says one should be shown), continuing in
   * onRequestPermissionsResult, or, if already granted, applies the sound at once and clears the
   * pending request.
   */
  private void handleStoragePermission(int requestType, final int position) {
    pendingRequestType = requestType;
    pendingPosition = position;

    // Check if we have write permission
    int permissionCheck = ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE);

    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);

        showConfirmDialog(message,
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE: {
                    // Uses the stored pendingRequestType as request code, so
                    // onRequestPermissionsResult can map it back to the sound type.
                    ActivityCompat.requestPermissions(Audio276250.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestType);

                    break;
                  }

                  case DialogInterface.BUTTON_NEGATIVE: {
                    pendingRequestType = -1;
                    pendingPosition = -1;
                    break;
                  }

                  default: {
                    pendingRequestType = -1;
                    pendingPosition = -1;
                    break;
                  }
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingPosition = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestType);
      }
    } else {
      // pendingRequestType was just set from requestType, so this picks the sound type for the row
      // in pendingPosition.
      switch (pendingRequestType) {
        case REQUEST_SAVE_RINGTONE:
          setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
          break;

        case REQUEST_SAVE_NOTIFICATION:
          setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case REQUEST_SAVE_ALARM:
          setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
          break;

        default:
          break;
      }

      pendingRequestType = -1;
      pendingPosition = -1;
    }
  }

  /**
   * The request code is the REQUEST_SAVE_* type. A grant applies the sound to pendingPosition; a
   * denial does nothing. The pending request is cleared after every result, including unknown
   * codes passed to super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions,
                                         int[] grantResults) {
    switch (requestCode) {
      case REQUEST_SAVE_ALARM: {
        if ((grantResults.length > 0) &&
            (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
        }

        break;
      }

      case REQUEST_SAVE_NOTIFICATION: {
        if ((grantResults.length > 0) &&
            (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
        }

        break;
      }

      case REQUEST_SAVE_RINGTONE: {
        if ((grantResults.length > 0) &&
            (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
        }

        break;
      }

      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }

    pendingRequestType = -1;
    pendingPosition = -1;
  }

  /**
   * Decodes the menu item: the item id is the row position and the group id the action. A position
   * of -1 or an unknown group goes to super.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = false;
    int position = item.getItemId();

    if (position != -1) {
      handled = true;

      switch (item.getGroupId()) {
        // Sound actions need write-settings permission first, then storage permission; both steps
        // carry the request in pendingRequestType and pendingPosition.
        case 1: {
          if (ringtoneAllowed) {
            if (canWriteSettings()) {
              handleStoragePermission(REQUEST_SAVE_RINGTONE, position);
            } else {
              handleWriteSettingsPermission(REQUEST_SAVE_RINGTONE, position);
            }
          }

          break;
        }

        case 2: {
          if (notificationAllowed) {
            if (canWriteSettings()) {
              handleStoragePermission(REQUEST_SAVE_NOTIFICATION, position);
            } else {
              handleWriteSettingsPermission(REQUEST_SAVE_NOTIFICATION, position);
            }
          }

          break;
        }

        case 3: {
          if (alarmAllowed) {
            if (canWriteSettings()) {
              handleStoragePermission(REQUEST_SAVE_ALARM, position);
            } else {
              handleWriteSettingsPermission(REQUEST_SAVE_ALARM, position);
            }
          }

          break;
        }

        case 4: {
          if (shareAllowed) {
            Intent intent = null;

            // Share sends the item's text as plain-text ACTION_SEND; when buildNowPlayingText
            // yields nothing, the listening-to string with the default name is used.
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(position);

              if (audioItem != null) {
                String nowPlaying = buildNowPlayingText(audioItem);

                if (nowPlaying.length() == 0) {
                  nowPlaying = getString(R.string.listening_to,
                      DefaultNames.getName(this, defaultColor));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
              } else {
                Toast.makeText(Audio276250.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(Audio276250.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (intent != null) {
              startActivity(intent);
            }
          }

          break;
        }

        case 6:  //  Audio context menu track info
        {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
              boolean isWebcast = audioItem.source.isLiveStream();

              // Only records the item and opens the progress dialog; onPrepareDialog starts the
              // fetch.
              pendingTrackItem = audioItem;

              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }

          break;
        }

        case 11:  //  Download and play file
        {
          handled = true;

          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
              boolean isPodcastItem = (audioItem.isDownloadable());
              boolean isWebcast = audioItem.source.isLiveStream();

              // Only downloadable non-live items are fetched; the cache service is called directly
              // when bound, otherwise a DOWNLOAD intent with AUTOPLAY true starts it.
              if (isPodcastItem &&
                  (!isWebcast)) {
                if (audioCacheService != null) {
                  audioCacheService.download(audioItem.uri,
                      false,
                      true);
                } else {
                  Intent intent = new Intent("com.mivorio.dev662530.app757573.AudioCache.action.DOWNLOAD",
                      null,
                      getApplicationContext(),
                      AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("com.mivorio.dev662530.app757573.extra.AUTOPLAY", true);

                  startService(intent);
                }

                buildEventName();
                getActivityTitleForAnalytics();
              }
            }
          }

          break;
        }

        case 12:  //  Download file
        {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
              boolean isPodcastItem = (audioItem.isDownloadable());
              boolean isWebcast = audioItem.source.isLiveStream();

              // Same as download and play, but with AUTOPLAY false.
              if (isPodcastItem &&
                  (!isWebcast)) {
                if (audioCacheService != null) {
                  audioCacheService.download(audioItem.uri,
                      false,
                      false);
                } else {
                  Intent intent = new Intent("com.mivorio.dev662530.app757573.AudioCache.action.DOWNLOAD",
                      null,
                      getApplicationContext(),
                      AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("com.mivorio.dev662530.app757573.extra.AUTOPLAY", false);

                  startService(intent);
                }
              }
            }
          }

          handled = true;

          break;
        }

        case 13:  //  Cancel download file
        {
          // Cancelling needs the bound cache service; without it nothing happens.
          if ((playlist != null) &&
              (audioCacheService != null)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.uri);
            }
          }

          handled = true;

          break;
        }

        case 14: //  Play
        {
          playTrackAt(position);

          buildEventName();
          getActivityTitleForAnalytics();

          handled = true;

          break;
        }

        case 15: //  Play
        {
          playTrackAt(position);

          buildEventName();
          getActivityTitleForAnalytics();

          handled = true;

          break;
        }

        case 16: //  Audio context menu pause
        {
          handled = true;

          // Pause acts only when the row is the service's current track on this playlist; auto
          // play is turned off before the pause action is sent.
          if ((audioService != null) &&
              (playlist != null)) {
            boolean current = (playlist.isSameAs(audioService.getPlaylist())) &&
                (playlist.isCurrentIndex(position));

            if (current) {
              audioService.startPosition = 0;
              audioService.setAutoPlay(false);

              startService(new Intent(audioService.getPauseAction(),
                  null,
                  this,
                  audioService.getClass()));
            }
          }

          break;
        }

        case 17: //  Audio context menu stop
        {
          handled = true;

          // Stop uses the same current-row check as pause.
          if ((audioService != null) &&
              (playlist != null)) {
            boolean current = (playlist.isSameAs(audioService.getPlaylist())) &&
                (playlist.isCurrentIndex(position));

            if (current) {
              audioService.startPosition = 0;
              audioService.setAutoPlay(false);

              startService(new Intent(audioService.getStopAction(),
                  null,
                  this,
                  audioService.getClass()));
            }
          }

          break;
        }

        case 18: //  Audio context menu clear progress
        {
          handled = true;

          // The current track is sought to 0 in the service and its stored progress reset; any
          // other row only has its stored progress reset, which needs the cache service. The list
          // redraws when either path ran.
          if ((audioService != null) &&
              (playlist != null)) {
            boolean current = (playlist.isSameAs(audioService.getPlaylist())) &&
                (playlist.isCurrentIndex(position));
            boolean handledInService = false;

            if (current) {
              audioService.startPosition = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              handledInService = true;

              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getUri(position), 0);
              }
            } else {
              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getUri(position), 0);
                handledInService = true;
              }
            }

            if (handledInService) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();

              if ((adapter != null)) {
                adapter.notifyDataSetChanged();
              }
            }
          }

          break;
        }

        case 19:  //  Delete file
        {
          // Deletes the cached file through the bound cache service, or with a DELETE intent when
          // it is not bound.
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteItem(audioItem.uri);
              } else {
                Intent intent = new Intent("com.mivorio.dev662530.app757573.AudioCache.action.DELETE",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
                intent.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", audioItem.uri);

                startService(intent);
              }
            }
          }

          handled = true;

          break;
        }

        default: {
          handled = super.onContextItemSelected(item);

          break;
        }
      }
    } else {
      handled = super.onContextItemSelected(item);
    }

    return handled;
  }

  /**
   * Example: title "Song", author "Band" and album "Live" give "Song (Band, Live)". The uri is
   * appended after a space when the item has a shareable url. With no title, the text is the uri
   * or empty. A null item or an empty text yields an empty string.
   */
  private String buildNowPlayingText(AudioItem item) {
    String text = "";

    if (item != null) {
      text = item.title;

      if ((text != null) && (text.length() > 0)) {
        boolean hasAuthor = ((item.artist != null) && (item.artist.length() > 0));
        boolean hasAlbum = ((item.album != null) && (item.album.length() > 0));
        boolean hasYear = ((item.year != null) && (item.year.length() > 0));

        // Parenthesised parts join with commas in author, album, year order: author "Band" with
        // year "1999" gives "Song (Band, 1999)", and album "Live" alone gives "Song (Live)".
        if (hasAuthor ||
            hasAlbum ||
            hasYear) {
          text += " (";

          if (hasAuthor) {
            text += item.artist;

            if (hasAlbum) {
              text += (", " + item.album);
            }

            if (hasYear) {
              text += (", " + item.year);
            }
          } else {
            if (hasAlbum) {
              text += (item.album);

              if (hasYear) {
                text += (", " + item.year);
              }
            } else {
              if (hasYear) {
                text += item.year;
              }
            }
          }

          text += ")";
        }

        // Remote items add their uri after a space so the shared text carries a link.
        if (item.isRemote()) {
          if (text.length() > 0) {
            text += " ";
          }

          text += item.uri;
        }
      } else {
        String itemUrl = item.uri;

        if ((itemUrl != null) && (itemUrl.length() > 0)) {
          text = item.uri;
        } else {
          text = "";
        }
      }
    }

    return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
  }

  /**
   * Below API 23 settings can always be written; from API 23 Settings.System.canWrite decides.
   */
  private boolean canWriteSettings() {
    boolean settingsAllowed = true;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      settingsAllowed = Settings.System.canWrite(this);
    }

    return settingsAllowed;
  }

  /**
   * Assumes telephony when the service is unavailable; only PHONE_TYPE_NONE reports false.
   */
  private boolean hasTelephony() {
    boolean telephonyAvailable = true;
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

    if (telephonyManager != null) {
      telephonyAvailable = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    return telephonyAvailable;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Builds the controls and list, restores dialog and refresh state, then chooses where the
   * playlist comes from; binding to the playback service happens later in onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio276250_activity_title);

    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.music_controls);
      // NO_ID keeps the id the inflated layout declares; a null result hides the stub.
      controlsStub.setInflatedId(-1);
      View inflatedView = controlsStub.inflate();
      if (!(inflatedView != null)) controlsStub.setVisibility(View.GONE);
    }

    // Play and pause are cached in fields for updatePlayPauseButtons; the other buttons only need
    // their listener.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton) findViewById(R.id.next);

    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }

    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Fixed size lets RecyclerView skip relaying out the list view itself when adapter contents
    // change.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean restoringTrackInfo = false;

    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastFailedUrl = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

      // Track info is being restored when a fetch was pending or the dialog was showing.
      restoringTrackInfo = (pendingTrackItem != null) ? true : showingTrackInfo;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");

      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    resumeOnConnect = false;

    // When the manager is idle, an expandable playlist is requested with a maximum age of 0 ms
    // while track info is involved and 86400000 ms (one day) otherwise; a non-expandable one is
    // built here from the resource arrays and shown at once.
    if (!Audio276250_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio276250_track_types,
          R.array.Audio276250_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;

        long phase0DelayMilliSecs = 0;

        if (showingTrackInfo ||
            restoringTrackInfo) {
          phase0DelayMilliSecs = 0L;
        } else {
          phase0DelayMilliSecs = 86400000L;
        }

        loadPlaylistIfStale(phase0DelayMilliSecs);
      } else {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio276250/playlist_757573_662530_276250";

        builder = builder.addTracks(this,
            R.array.Audio276250_track_files,
            R.array.Audio276250_track_titles,
            R.array.Audio276250_track_descriptions,
            R.array.Audio276250_track_types);

        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();
        playlist = builder.build();
        refreshPlaylistView();
      }
    } else {
      // While the manager is busy its result arrives later through PlaylistManagerReceiver; on a
      // fresh start only the expandable flag is computed, and a running expansion shows the
      // spinner.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio276250_track_types,
            R.array.Audio276250_track_files);
        needRefreshAction = playlistExpandable;
      }

      if (Audio276250_PlaylistManager.isExpanding(this)) {
        startRefreshSpinner();
      }
    }

    // Hardware volume keys adjust the music stream on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

    AdManager.showAd(this, adLayout);

    WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();

    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 makes applyThemeColors derive the colors from the toolbar theme.
    applyThemeColors(-1);
  }


  /**
   * With -1, themeColor becomes the contrast of the toolbar theme's primary color, keeping its
   * prior value when the theme attribute is missing; any other value is used as is. iconColor is
   * then derived as the inactive shade of that color. Transport buttons, title and time labels
   * take themeColor; shuffle and repeat take iconColor.
   */
  private void applyThemeColors(int toolbarColor) {
    if (toolbarColor == -1) {
      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

      if (toolbarTheme != 0) {
        int textColor = ThemeUtils.getPrimaryColor(this, toolbarTheme);

        themeColor = ThemeUtils.getContrastColor(textColor);
      }
    } else {
      themeColor = toolbarColor;
    }

    iconColor = themeColor;

    int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

    if (toolbarTheme != 0) {
      int textColor = ThemeUtils.getPrimaryColor(this, toolbarTheme);

      iconColor = ThemeUtils.getInactiveColor(textColor, themeColor);
    }

    ImageView playButton = (ImageView) findViewById(R.id.play);

    if (playButton != null) {
      playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseButton = (ImageView) findViewById(R.id.pause);

    if (pauseButton != null) {
      pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = (TextView) findViewById(R.id.track_title);

    if (trackTitle != null) {
      trackTitle.setTextColor(themeColor);
    }

    TextView currentTime = (TextView) findViewById(R.id.time_current);

    if (currentTime != null) {
      currentTime.setTextColor(themeColor);
    }

    ImageView prevButton = (ImageView) findViewById(R.id.prev);

    if (prevButton != null) {
      prevButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView nextButton = (ImageView) findViewById(R.id.next);

    if (nextButton != null) {
      nextButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);

    if (shuffleImage != null) {
      shuffleImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);

    if (repeatImage != null) {
      repeatImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    TextView totalTime = (TextView) findViewById(R.id.time_total);

    if (totalTime != null) {
      totalTime.setTextColor(themeColor);
    }
  }

  /**
   * A title color other than -1 also becomes the controls' background; the swatch color, or -1 for
   * the theme default, then recolors the controls.
   */
  @Override
  protected void onToolbarSwatchReady(int selectedTitleTextColor, int swatchRgb) {
    if (selectedTitleTextColor != -1) {
      toolbarColor = selectedTitleTextColor;
      LinearLayout controlsLayout = ((LinearLayout) findViewById(R.id.music_controls));
      if (controlsLayout != null) controlsLayout.setBackgroundColor(toolbarColor);
    }

    applyThemeColors(swatchRgb);
  }

  /**
   * Managed dialogs: the info dialog inflates a fresh trackInfoView each time it is created and
   * clears showingTrackInfo on OK or cancel; the progress dialog's cancel cancels the running
   * fetch and removes the dialog, so the next showDialog builds a new one.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    switch (id) {
      case DIALOG_AUDIO_CONTEXT_TRACK_INFO: {
        LayoutInflater factory = LayoutInflater.from(this);
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);

        dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int whichButton) {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        }).create();

        break;
      }

      case DIALOG_GETTING_TRACK_INFO: {
        ProgressDialog dlg = new ProgressDialog(this);

        dialog = dlg;

        dlg.setMessage(getString(R.string.getting_track_info));
        dlg.setIndeterminate(true);

        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            if (metadataTask != null) {
              metadataTask.cancel(true);
              metadataTask = null;
              pendingTrackItem = null;

              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });

        break;
      }

      default: {
        dialog = super.onCreateDialog(id);

        break;
      }
    }

    return dialog;
  }

  /**
   * Runs before each display. For the info dialog every section shows only when its text is
   * non-empty, otherwise its heading, line and text are hidden, and the title falls back to a
   * no-title string. For the progress dialog it starts the fetch for pendingTrackItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == DIALOG_AUDIO_CONTEXT_TRACK_INFO) {
      if (showingTrackInfo &&
          (trackInfoView != null)) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

        if (titleText != null) {
          if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
            titleText.setText(trackInfoTitle);
          } else {
            titleText.setText(getString(R.string.track_has_no_title));
          }
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }

          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }

          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }

          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }

          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }

          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }

          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }

          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }

          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }

          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }

          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }

          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }

          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }

          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }

          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }

          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }

          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }

          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }

          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);

            // Posted so the saved scroll offset is applied after the dialog's views are laid out.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }

          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }

          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      final AudioItem trackItem = pendingTrackItem;

      if (trackItem != null) {
        boolean isWebcast = trackItem.source.isLiveStream();

        if (isWebcast) {
          // A live stream is queried only when its uri differs from lastFailedUrl. Otherwise the
          // dialog opens with an empty result straight away.
          if (hasNewHtml(trackItem.uri)) {
            pendingTrackItem = trackItem;
            TrackInfoFetchTask task = new TrackInfoFetchTask(new Audio276250MetadataListener(this, trackItem));
            metadataTask = task;
            task.execute(trackItem.uri);
          } else {
            showTrackInfo(trackItem, LoadResult.empty());
          }
        } else {
          // Items that are not live streams use a track info listener: assets are opened from the
          // APK and read by AssetTrackInfoTask, other uris go to LocalTrackInfoTask.
          pendingTrackItem = trackItem;
          TrackInfoListener listener = new Audio276250TrackInfoListener(this, trackItem);

          if (trackItem.isAsset()) {
            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
            metadataTask = task;

            try {
              String assetUri = trackItem.uri;
              // A non-empty playlist folder prefixes the asset path, so folder "music" and uri
              // "a.mp3" open "music/a.mp3".
              final String trackFolder = playlist != null ? playlist.folder : null;

              if (trackFolder != null && !"".equals(trackFolder)) {
                assetUri = trackFolder + "/" + assetUri;
              }

              task.execute(getAssets().openFd(assetUri));
            } catch (IOException e) {
              // A missing asset still shows the info dialog with the item's title and description,
              // posted so it runs after the current dialog callback.
              e.printStackTrace();

              metadataTask = null;
              pendingTrackItem = null;

              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    trackInfoTitle = trackItem.title;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = trackItem.description;
                    showingTrackInfo = true;

                    showDialog(DIALOG_AUDIO_CONTEXT_TRACK_INFO);
                  }
                });
              }
            }
          } else {
            LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
            metadataTask = task;
            task.execute(trackItem.uri);
          }
        }
      } else {
        // With no item to look up, the progress dialog is removed and an error toast shown.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public final void run() {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
              Toast.makeText(Audio276250.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          });
        }
      }
    }
  }

  /**
   * Share is pinned to the toolbar or removed; refresh is kept only when needRefreshAction is set,
   * and a spinner requested earlier starts now that the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuEnabled) {
      MenuItem shareMenuItem = menu.findItem(R.id.share);

      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareMenuItem != null) {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (startProgressWhenReady) {
        startRefreshSpinner();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // Ends in the base class's overload that takes the inflater.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }


  /**
   * Cancels any info fetch so its listener does not post into a destroyed activity, and drops the
   * service reference.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();

    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }

    pendingTrackItem = null;

    audioService = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    // Shuffle choices leave handled false, so the base class also sees them; repeat choices act
    // only when a playlist exists.
    switch (item.getItemId()) {
      case R.id.goto_current_track: {
        // Always answers with the no-current-track toast.
        Toast.makeText(Audio276250.this, R.string.no_current_track, Toast.LENGTH_LONG).show();

        handled = true;

        break;
      }

      case R.id.refresh: {
        // Refresh saves the list position and state, then re-expands the playlist from resources.
        savePlaybackState();
        expandPlaylist();

        buildEventName();
        getActivityTitleForAnalytics();

        handled = true;

        break;
      }

      case R.id.shuffle_mode_on: {
        ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;

        setShuffleMode(shuffleMode, null);

        break;
      }

      case R.id.shuffle_mode_off: {
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        setShuffleMode(shuffleMode, null);

        break;
      }

      case R.id.repeat_mode_off: {
        if (playlist != null) {
          RepeatMode repeatMode = RepeatMode.OFF;

          setRepeatMode(repeatMode, null);

          handled = true;
        }

        break;
      }

      case R.id.repeat_mode_single: {
        if (playlist != null) {
          RepeatMode repeatMode = RepeatMode.ONE_TRACK;

          setRepeatMode(repeatMode, null);

          handled = true;
        }

        break;
      }

      case R.id.repeat_mode_all: {
        if (playlist != null) {
          RepeatMode repeatMode = RepeatMode.ALL_TRACKS;

          setRepeatMode(repeatMode, null);

          handled = true;
        }

        break;
      }

      case R.id.share: {
        String nowPlaying = "";

        // With a track in the service, the text comes from its now-playing title, skipped when it
        // equals the no-track string, plus the uri for remote items; otherwise from this
        // playlist's current item. Empty text falls back to the default name.
        if ((audioService != null) &&
            audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();

          if ((title != null) &&
              (title.length() > 0) &&
              (!title.equals(getString(R.string.no_track)))) {
            nowPlaying = getString(R.string.listening_to, title);
          }

          AudioItem audioItem = audioService.getCurrentItem();

          if ((audioItem != null) && audioItem.isRemote()) {
            if (nowPlaying.length() > 0) {
              nowPlaying += " ";
            }

            nowPlaying += audioItem.uri;
          }
        } else {
          if ((playlist != null) &&
              (playlist.getCurrentIndex() != -1)) {
            nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
          }
        }

        if (nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.listening_to,
              DefaultNames.getName(Audio276250.this, defaultColor));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        startActivity(intent);

        handled = true;

        break;
      }

      // The stop menu entry sends the stop action whichever playlist the service holds.
      case R.id.stop: {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(),
              null,
              this,
              audioService.getClass()));
        }

        handled = true;

        break;
      }

      default: {
        break;
      }
    }

    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Checks the submenu entries that match the saved shuffle and repeat modes; any repeat mode but
   * ONE_TRACK or ALL_TRACKS checks repeat off.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);

    if (shuffleModeMenuItem != null) {
      android.view.SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();

      if (shuffleModeSubMenu != null) {
        ShuffleMode mode = getSavedShuffleMode();
        int itemId = R.id.shuffle_mode_on;

        if (mode == ShuffleMode.SEQUENTIAL) {
          itemId = R.id.shuffle_mode_off;
        }

        MenuItem option = shuffleModeSubMenu.findItem(itemId);

        if (option != null) {
          option.setChecked(true);
        }
      }
    }

    MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);

    if (repeatModeMenuItem != null) {
      android.view.SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();

      if (repeatModeSubMenu != null) {
        RepeatMode mode = getSavedRepeatMode();
        int itemId = R.id.repeat_mode_off;

        switch (mode) {
          case ONE_TRACK: {
            itemId = R.id.repeat_mode_single;

            break;
          }

          case ALL_TRACKS: {
            itemId = R.id.repeat_mode_all;

            break;
          }

          default:
            break;
        }

        MenuItem option = repeatModeSubMenu.findItem(itemId);

        if (option != null) {
          option.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Saves list scroll position and playback state each time the activity leaves the foreground.
    savePlaybackState();

    retainingInstance = false;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only expandable playlists refresh: an expanded but unsaved playlist is expanded again, and a
    // saved one is reloaded with a one-day maximum age.
    if (playlistExpandable) {
      AdManager.refresh();

      PlaylistStatus status = Audio276250_PlaylistManager.getStatus(this);

      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylistIfStale(86400000L);
      }
    }
  }

  /**
   * Asks the manager to load the saved JSON playlist with the given maximum age; the outcome
   * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylistIfStale(long phase0DelayMilliSecs) {
    Intent intent = new Intent("com.mivorio.dev662530.app757573.Audio276250.PlaylistManager.action.LOAD",
        null,
        this,
        Audio276250_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", "Audio276250_playlist.json");
    intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.MAX_AGE_MILLISECS", phase0DelayMilliSecs);
    startService(intent);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the current state of this activity.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Stored only while a fetch is pending; onCreate treats its presence as restoring track info.
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }

    outState.putString("LastBad7Html", lastFailedUrl);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is read from the live dialog only while it is showing; otherwise the key
    // is absent and onCreate falls back to 0.
    if (showingTrackInfo && (trackInfoView != null)) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);

      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();

        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  /**
   * The two flags prevent a second bindService while one is still connecting. onStop unbinds and
   * clears both, whether or not the bind had completed. Each receiver is registered only when its field is null,
   * and onStop unregisters and nulls it, so each start/stop pair registers once.
   */
  @Override
  protected void onStart() {
    super.onStart();

    // Re-read on every start so a changed preference takes effect.
    playerMode = PodcastPreferences.getDefaultPlayMode(this);

    if (!audioServiceBound) {
      if (!audioServiceBinding) {
        audioServiceBinding = true;

        Intent intent = new Intent("com.mivorio.dev662530.app757573.audio.action.START",
            null,
            Audio276250.this,
            AudioService.class);
        intent.putExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);

        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
    }

    // Registers for the service's state, text, position, track and error broadcasts.
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev662530.app757573.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev662530.app757573.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev662530.app757573.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev662530.app757573.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev662530.app757573.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();

      if (audioServiceReceiver != null) {
        registerAppReceiver(audioServiceReceiver, intentFilter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev662530.app757573.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();

      if (setRingtoneReceiver != null) {
        registerAppReceiver(setRingtoneReceiver, intentFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev662530.app757573.Audio276250.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev662530.app757573.Audio276250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev662530.app757573.Audio276250.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev662530.app757573.Audio276250.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev662530.app757573.Audio276250.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();

      if (playlistManagerReceiver != null) {
        registerAppReceiver(playlistManagerReceiver, intentFilter);
      }
    }

    // Syncs controls with a service that is already connected; before connection the seek bar is
    // disabled.
    updateSeekBar();
  }

  /**
   * Publishes a new playlist, built without adding tracks, through
   * Audio276250_PlaylistManager.setPlaylist, then asks the manager to expand it from the four
   * resource arrays and save it to the JSON file afterwards. The spinner runs until
   * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev662530.app757573.Audio276250.PlaylistManager.action.EXPAND",
        null,
        getApplicationContext(),
        Audio276250_PlaylistManager.class);

    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

    builder.id = "Audio276250/playlist_757573_662530_276250";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getSavedShuffleMode();
    builder.repeatMode = getSavedRepeatMode();
    builder.ownerClassName = getClass().getName();

    Playlist playlist = builder.build();

    Audio276250_PlaylistManager.setPlaylist(playlist);

    intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILES_RES_ID", R.array.Audio276250_track_files);
    intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio276250_track_titles);
    intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio276250_track_descriptions);
    intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio276250_track_types);
    intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", "Audio276250_playlist.json");
    intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    startRefreshSpinner();
  }

  /**
   * The playlist is handed over through the static setter before the SAVE intent, so it is in
   * place when the manager handles the request.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev662530.app757573.Audio276250.PlaylistManager.action.SAVE",
        null,
        this,
        Audio276250_PlaylistManager.class);

    intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", "Audio276250_playlist.json");

    Audio276250_PlaylistManager.setPlaylist(playlist);

    startService(intent);
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Saves expandable playlists unless the manager is already saving or expanding.
    if (playlistExpandable) {
      if (!Audio276250_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinds also while a bind is still pending, and clears both flags.
    if (audioServiceBound || audioServiceBinding) {
      unbindService(audioServiceConnection);
      audioServiceBound = false;
      audioServiceBinding = false;
    }

    // Stops blinking and leaves the time label visible.
    if (blinker != null) {
      blinker.stop();
      if (currentTimeView != null) {
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }

    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Cached views are dropped so the next start looks them up again.
    titleView = null;
    seekBar = null;

    stopRefreshSpinner();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * One Toast is reused so rapid messages replace each other instead of queueing; null or empty
   * messages are ignored.
   */
  private void showToast(String msg) {
    if ((msg != null) && (msg.length() > 0)) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null) {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  /**
   * Writes to this activity's private preferences: the first fully visible row (0 when none), read
   * back by refreshPlaylistView, and the playlist's playback state and current index.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

      if (firstPosition == RecyclerView.NO_POSITION) {
        firstPosition = 0;
      }

      SharedPreferences preferences = getPreferences(0);

      if (preferences != null) {
        SharedPreferences.Editor edit = preferences.edit();

        if (edit != null) {
          edit.putInt("listIndex", firstPosition);

          if (playlist != null) {
            edit.putString("playerState", playlist.playbackState.name());
            edit.putInt("currentTrack", playlist.getCurrentIndex());
          }

          edit.commit();
        }
      }
    }
  }

  /**
   * Applies the mode to the service and playlist, updates the icon, persists it under REPEAT_MODE
   * for getSavedRepeatMode, and shows a toast when a message is given.
   */
  private void setRepeatMode(RepeatMode repeatMode, String toastMsg) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIcon(repeatMode);

    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev662530.app757573.AudioActivity",
        MODE_PRIVATE);

    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();

      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (toastMsg != null) {
      if (toastMsg.length() > 0) {
        showToast(toastMsg);
      }
    }
  }

  /**
   * Shuffles the local playlist, then the service's only when its order differs from the local
   * one. When both name the same instance, hasSameOrder holds and the list is not shuffled a
   * second time. The mode is saved under PLAYLIST_MODE.
   */
  private void setShuffleMode(ShuffleMode shuffleMode, String toastMsg) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;

      if (shuffleMode == ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = null;

    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }

    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;

      if (shuffleMode == ShuffleMode.SHUFFLE) {
        boolean shouldShuffle = false;

        if (playlist == null) {
          shouldShuffle = true;
        } else {
          shouldShuffle = !(servicePlaylist.hasSameOrder(playlist));
        }

        if (shouldShuffle) {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIcon(shuffleMode);

    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev662530.app757573.AudioActivity",
        MODE_PRIVATE);

    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();

      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (toastMsg != null) {
      if (toastMsg.length() > 0) {
        showToast(toastMsg);
      }
    }
  }

  /**
   * Selects the row, hands this playlist to the service and sends play with the row index. Nulling
   * titleView makes updateSeekBar reset the title; when the bound flag is down, the same intent
   * also rebinds. Nothing plays when the adapter has no item at that position or there is no
   * service reference.
   */
  private void playTrackAt(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    AudioItem audioItem = null;

    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

    if (playlistAdapter != null) {
      audioItem = playlistAdapter.getItem(position);
    }

    if (audioItem != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(),
            null,
            this,
            audioService.getClass());

        intent.putExtra("com.mivorio.dev662530.app757573.extra.TRACK_INDEX", position);

        startService(intent);

        titleView = null;

        if (!audioServiceBound) {
          audioServiceBinding = true;

          bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
          updateSeekBar();
        }
      }
    }
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = ((TextView) findViewById(R.id.time_current));
    }

    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * False without a cache service or with a null or empty uri; otherwise checks the file at the
   * cache service's path.
   */
  private boolean isCacheFileExists(String uri) {
    File cacheFile = null;
    boolean fileExists = false;

    if (audioCacheService != null &&
        (uri != null) &&
        (uri.length() > 0)) {
      cacheFile = new File(audioCacheService.getFilePath(uri));

      if (cacheFile != null) {
        fileExists = cacheFile.exists();
      }
    }

    return fileExists;
  }

  /**
   * SHUFFLE keeps the current drawable and tints it with themeColor; other modes reset the
   * drawable and tint it with iconColor.
   */
  private void updateShuffleIcon(ShuffleMode shuffleMode) {
    ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);

    if (shuffleImage != null) {
      switch (shuffleMode) {
        case SHUFFLE: {
          shuffleImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

          break;
        }

        case SEQUENTIAL: {
          shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

          break;
        }

        default: {
          shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * ALL_TRACKS and ONE_TRACK tint with themeColor, ONE_TRACK with its own drawable; OFF and other
   * values use iconColor. In ALL_TRACKS the later setColorFilter call decides the tint.
   */
  private void updateRepeatIcon(RepeatMode repeatMode) {
    ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);

    if (repeatImage != null) {
      switch (repeatMode) {
        case ALL_TRACKS: {
          repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          repeatImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

          break;
        }

        case OFF: {
          repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

          break;
        }

        case ONE_TRACK: {
          repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

          break;
        }

        default: {
          repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

          break;
        }
      }
    }
  }

  /**
   * Expands the refresh action view when the menu item exists; otherwise records the request so
   * onCreateOptionsMenu starts it.
   */
  private void startRefreshSpinner() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Also clears a deferred request so a later menu build does not start the spinner.
   */
  private void stopRefreshSpinner() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    startProgressWhenReady = false;
  }

  /**
   * Looks the seek bar up on every call. It is enabled only while the service holds this playlist;
   * then its range is the track duration, position and time labels follow the service, the
   * progress chain starts if playing, and a touch listener forwards seeks to the service.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null) {
      if ((audioService != null) && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());

          if (titleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int pos = audioService.getPosition();

          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTimeText(TimeFormatter.format(pos));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }

          int duration = audioService.getDuration();

          if (duration != -1) {
            setTotalTimeText(TimeFormatter.format(duration));
          } else {
            setTotalTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar seekBar,
                                              int progress,
                                              boolean fromTouch) {
            // Only user drags seek, and only while the service still plays this playlist;
            // programmatic setProgress calls arrive with fromTouch false.
            if (fromTouch) {
              if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                  audioService.seekTo(progress);
                }

                setCurrentTimeText(TimeFormatter.format(progress));
              }
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {
          }
        });

        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Pause shows only when playing and the service holds this playlist; otherwise play shows. After
   * each call, when both views exist, exactly one of them is visible.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean current = (playing && (isPlayingCurrentPlaylist()));

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      if (current) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (current) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Creates the adapter on first use or swaps the playlist into it, restores the saved scroll row,
   * then honours a pending resume: track 0 starts when the service is stopped, or paused on
   * another playlist.
   */
  private void refreshPlaylistView() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio276250));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);

      if (prefs != null) {
        int index = prefs.getInt("listIndex", 0);

        if (layoutManager != null) {
          layoutManager.scrollToPosition(index);
        }
      }

      if (resumeOnConnect &&
          (playlist != null) &&
          (audioService != null)) {
        boolean current = playlist.isSameAs(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && (!current))) {
          playTrackAt(0);
        }

        resumeOnConnect = false;
      }
    }
  }

  /**
   * Reads PLAYLIST_MODE with SEQUENTIAL as default; a stored name that is not a ShuffleMode
   * constant makes valueOf throw IllegalArgumentException. The playlist or service fallbacks run
   * only when the preferences object is null.
   */
  private Playlist.ShuffleMode getSavedShuffleMode() {
    ShuffleMode mode = null;

    SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev662530.app757573.AudioActivity",
        MODE_PRIVATE);

    if (sharedPreferences != null) {
      mode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE",
          Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = ShuffleMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  /**
   * Same as getSavedShuffleMode, for REPEAT_MODE with OFF as default.
   */
  private Playlist.RepeatMode getSavedRepeatMode() {
    RepeatMode mode = null;

    SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev662530.app757573.AudioActivity",
        MODE_PRIVATE);

    if (sharedPreferences != null) {
      mode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE",
          RepeatMode.OFF.name()));
    }

    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = RepeatMode.OFF;
      }
    }

    return mode;
  }

  /**
   * One click listener serves both buttons and tells them apart by its which argument; cancel goes
   * to the separate listener.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener clickListener,
                                 DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }
}
