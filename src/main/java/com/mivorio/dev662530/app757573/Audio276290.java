/*
 * Runs a playlist screen for audio tracks. It shows a RecyclerView of rows, play, pause, previous,
 * next, shuffle and repeat buttons, a seek bar, and a time and title line. Playback runs in a
 * bound AudioService and caching in AudioCacheService. The activity hands its Playlist to the
 * player and then follows playback through broadcasts that AudioServiceReceiver turns into title,
 * seek bar, button and blinking-time updates. The playlist is either built at once from resource
 * arrays or loaded, expanded and saved by Audio276290_PlaylistManager, whose results arrive
 * through PlaylistManagerReceiver and are merged into the service by syncServicePlaylist. onStart
 * binds the player and registers the receivers, and onStop undoes both, so broadcasts reach this
 * screen only between those two calls.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the row-click and context-menu
 * listener of PlaylistAdapter. refreshAdapter passes this object three times to the adapter's
 * constructor for those roles.
 */
public class Audio276290 extends MivorioActivity
   implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
   private static boolean initialized = true;
   /**
    * Shared by all instances. isParentReachable asks it with the key "material" whether the parent
    * screen can be reached.
    */
   private static MivorioActivity.ParentLookup parentChecker = new MivorioActivity.ParentLookup();

   /**
    * Becomes true when the framework asks for a non-configuration instance and false again in
    * onPause.
    */
   private boolean retainingInstance;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Resource id handed to DefaultNames.getName whenever a share message would otherwise be empty.
    * At -1 the name chosen is up to DefaultNames.
    */
   int fallbackTitleId = -1;

   private Playlist playlist;
   private int toolbarColor;
   /**
    * Sound type of a ringtone request that is waiting on a permission answer: 1 ringtone, 2
    * notification, 3 alarm. It doubles as the runtime permission request code, and -1 means
    * nothing is pending.
    */
   private int pendingType = -1;
   /**
    * Playlist row position that goes with pendingType. Both are set together and cleared to -1
    * together after each permission answer, refusal or cancel.
    */
   private int pendingItemId = -1;
   private CacheSession cacheSession;

   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Last text passed to setTitleText, kept even when the title view is missing. It is saved under
    * "StatusText". A Stopped state clears the title only when this is not the no_track text.
    */
   private String statusText;
   /**
    * Reloaded from PodcastPreferences on every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;

   /**
    * One Toast is kept and reused by showToast, so each new message replaces the text of the same
    * toast.
    */
   private Toast toast = null;
   private CacheStateTask cacheStateTask;
   /**
    * Default tint for play, pause, prev, next, the title and both time labels. applyToolbarColor,
    * which onCreate calls, overwrites it.
    */
   private int accentColor = 0xdfffffff;
   /**
    * Tint for the shuffle and repeat icons when their mode is off. applyToolbarColor sets it to
    * accentColor, or to an inactive shade of it when a toolbar theme is found.
    */
   private int iconColor = 0xdfffffff;

   private AudioService audioService;
   private AudioCacheService cacheService;
   private boolean cacheBound;
   private boolean serviceBound = false;
   private boolean bindRequested = false;
   private AudioServiceReceiver audioReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private boolean ringtoneAllowed   = false;
   private boolean notificationAllowed = false;
   private boolean alarmAllowed      = false;
   private boolean shareAllowed      = false;
   private boolean shareInMenu       = false;

   /**
    * Phase of the blinking current-time label. It starts false, so the first tick hides the label
    * and the next shows it again.
    */
   private boolean blinkOn = false;
   /**
    * Blinks the current-time label while playback of this playlist is paused. Each run of the
    * Runnable flips the label between VISIBLE and INVISIBLE. Every place that stops the blinker
    * also forces the label back to VISIBLE, so it never stays hidden.
    */
   private BlinkTimer blinker = new BlinkTimer(
      new Runnable() {
         @Override
         public final void run() {
            // currentTimeView is looked up lazily by setCurrentTimeText, so a tick before the
            // first lookup does nothing and leaves blinkOn unchanged.
            if (currentTimeView != null) {
               if (blinkOn) {
                  currentTimeView.setVisibility(View.VISIBLE);
               }
               else {
                  currentTimeView.setVisibility(View.INVISIBLE);
               }
               blinkOn = !blinkOn;
            }
         }
      }
   );

   /**
    * Created with the activity, so it runs posted Runnables on the main thread. showTrackInfo and
    * the asset error path use it to touch dialogs from task callbacks.
    */
   private final Handler handler = new Handler();
   /**
    * True while the track info dialog (id 2) is open. Both the OK button and cancel clear it. It
    * is saved with the instance state and decides whether onCreate loads the cached playlist with
    * a one-day age limit or with 0.
    */
   boolean showingTrackInfo;
   private View infoView;
   private int displayRotation = -1;
   /**
    * Refresh menu item, kept only while the options menu contains it. It is null before the menu
    * is created and when no refresh action is needed.
    */
   private MenuItem refreshItem;
   /**
    * Records that a spinner was asked for before refreshItem existed. onCreateOptionsMenu then
    * starts the spinner once the item is found.
    */
   private boolean startProgressWhenReady;
   /**
    * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it from whether the
    * playlist can be expanded.
    */
   private boolean needRefreshAction;
   /**
    * When true, track 0 is played as soon as both a playlist and the service are present. This
    * happens either on service connect or in refreshAdapter, and the flag is cleared there.
    */
   private boolean pendingAutoPlay;
   /**
    * True when the resource arrays mark the playlist as expandable. Then the list comes through
    * Audio276290_PlaylistManager, is saved in onStop, and onRestart reloads or re-expands it.
    */
   private boolean playlistExpandable;
   /**
    * Scroll offset of the track info dialog. onSaveInstanceState reads it from the view, and
    * onPrepareDialog scrolls back to it after the description is set.
    */
   int infoScrollY;

   /**
    * Texts of the track info dialog sections. They survive recreation through the saved instance
    * state. An empty or null value hides that section's heading, line and text.
    */
   String infoTitle;
   String infoAlbum;
   String infoArtist;
   String infoYear;
   String infoShoutcast;
   String infoDescription;
   /**
    * Row whose track info is being fetched. It is set by the group 6 context item or restored from
    * "GettingTrackInfo", and it is what dialog 3 prepares from.
    */
   AudioItem pendingItem;
   /**
    * The fetch task running for pendingItem. It is cancelled when the progress dialog is cancelled
    * or the activity is destroyed.
    */
   TrackInfoTask pendingTask;
   /**
    * Compared by isNewErrorHtml. A live stream whose uri equals this value skips the network
    * fetch. Being volatile, a write from any thread is seen by readers on other threads.
    */
   volatile String lastFailedUrl;

   /**
    * Builds the share text for a track. For example, title "Song", artist "Ann" and album "Live"
    * give "Song (Ann, Live)". A remote item gets " " and its uri appended. A track with no title
    * shows its uri instead, and a null item gives an empty title. Only a non-empty title is
    * wrapped in R.string.listening_to; an empty one is returned as it is.
    */
   private String formatNowPlaying(AudioItem item) {
      String title = "";

      if (item != null) {
         title = item.title;
         if (title != null && title.length() > 0) {
            String artist = item.artist;
            String album  = item.album;
            String year   = item.year;

            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveAlbum  = album != null && album.length() > 0;
            boolean haveYear   = year != null && year.length() > 0;

            // The parenthesis is added only when at least one of artist, album and year is
            // non-empty. They appear in that order with ", " between them. For example, no artist,
            // album "Live" and year "1999" give "Song (Live, 1999)".
            if (haveArtist || haveAlbum || haveYear) {
               title += " (";
               if (haveArtist) {
                  title += artist;
                  if (haveAlbum) {
                     title += ", ";
                     title += album;
                  }
                  if (haveYear) {
                     title += ", ";
                     title += year;
                  }
               }
               else if (haveAlbum) {
                  title += album;
                  if (haveYear) {
                     title += ", ";
                     title += year;
                  }
               }
               else if (haveYear) {
                  title += year;
               }
               title += ")";
            }
            // A remote item also gets its uri after a space. For example, "Song (Ann)" with uri u
            // gives "Song (Ann) u". This is checked only in the titled branch.
            if (item.isRemote()) {
               if (title.length() > 0) {
                  title += " ";
               }
               title += item.uri;
            }
         }
         else {
            // Without a title the uri alone is used, and no artist, album or remote suffix is
            // added. A null or empty uri leaves the title empty.
            String location = item.uri;
            if (location != null && location.length() > 0) {
               title = item.uri;
            }
            else {
               title = "";
            }
         }
      }
      // An empty result stays empty rather than being wrapped, so callers can test the length and
      // pick a default name.
      return title.length() > 0 ? getString(R.string.listening_to, title) : "";
   }

   /**
    * Binding callback for AudioService. On connect it stores the service, refreshes the seek bar
    * and blinking, and reconciles playlists with the service. When the service list is non-empty
    * and comes from the same source, the activity adopts it. When the service list is empty, the
    * activity's list is pushed to the service. When the service plays a list from another source,
    * the service keeps it.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
         // The binder is cast to ServiceBinder and the service is read from its serviceReference.
         // This works only when the bound service returns that binder class.
         ServiceBinder myBinder = (ServiceBinder) service;
         audioService = (AudioService) myBinder.serviceReference.get();
         serviceBound = true;

         // Runs before the playlist reconciliation, so the bar and buttons reflect the service as
         // soon as it is known.
         updateSeekBar();
         // Reconnecting to a paused track of this playlist resumes the blinking that a Paused
         // broadcast would otherwise have started.
         if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
               blinker.start();
            }
         }

         if (playlist != null) {
            if (audioService != null) {
               Playlist serviceList = audioService.getPlaylist();
               if (serviceList != null && serviceList.size() != 0) {
                  // Adopt the service's playlist when it comes from the same source
                  if (playlist.isSameAs(serviceList)) {
                     // After adoption the activity and the service share one Playlist object, so
                     // the current index and modes changed on either side are seen by both.
                     playlist = serviceList;
                     audioService.startPosition = 0;
                     audioService.setAutoPlay(false);

                     PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                     }
                  }
               }
               else {
                  // The service had no list or an empty one, so it takes this screen's list
                  // without starting playback: the start position is reset and autoplay is turned
                  // off.
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
                  audioService.setAutoPlay(false);
               }
               // A deferred autoplay request can be handled now that the service exists. The flag
               // is cleared so it runs once.
               if (pendingAutoPlay) {
                  playTrack(0);
                  pendingAutoPlay = false;
               }
            }
         }

         // Icons are redrawn from the stored preferences, which may differ from the modes of the
         // playlist just adopted.
         updateShuffleIcon(getShuffleMode());
         updateRepeatIcon(getRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         // Only serviceBound is cleared. bindRequested stays true, so onStart does not bind again
         // until onStop has unbound and reset both flags.
         serviceBound = false;
      }
   };

   /**
    * Binding callback for AudioCacheService. On connect it keeps the service, marks it bound and
    * asks it to save under the given file name. Disconnecting clears the flag and cacheSession.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
         ServiceBinder myBinder = (ServiceBinder) service;
         cacheService = (AudioCacheService) myBinder.serviceReference.get();
         cacheBound = true;
         cacheService.requestSave("Audio276290_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         cacheBound = false;
         cacheSession = null;
      }
   };

   /**
    * Moves the seek bar and the current-time label once a second. It reposts itself only while the
    * service reports isPlaying, so the loop ends by itself after a pause or stop and has to be
    * restarted by updateSeekBar.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if (audioService == null) {
            return;
         }
         if (seekBar != null) {
            int current = audioService.getPosition();
            // A position of -1 is still handed to the bar as it is, but the label shows "0:00"
            // instead of a formatted -1.
            if (current == -1) {
               seekBar.setProgress(current);
               setCurrentTimeText("0:00");
            }
            else {
               seekBar.setProgress(current);
               setCurrentTimeText(TimeFormatter.format(current));
            }
            if (audioService.isPlaying()) {
               // postDelayed on the seek bar runs the next tick on the main thread, about 1000 ms
               // later.
               seekBar.postDelayed(progressUpdater, 1000);
            }
         }
      }
   };

   public class AudioCacheServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Turns player broadcasts into UI updates: title text, seek bar, time label, play/pause
    * buttons, blinking, and a list redraw after each state change.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if (!isPlayingThisPlaylist()) {
            // Ignore broadcasts while another playlist is playing
            return;
         }

         if ("com.mivorio.dev662530.app757573.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.STATE");
            intent.getIntExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
            // A STATE extra that is missing or is not a PlaybackState name is ignored.
            if (state == null) {
               return;
            }
            AudioService.PlaybackState playState;
            try {
               playState = AudioService.PlaybackState.valueOf(state);
            }
            catch (IllegalArgumentException e) {
               return;
            }
            // Preparing, Playing and Stopped stop the blinker and force the time label visible.
            // Paused starts the blinker. Preparing and Stopped also reset the progress to 0 and
            // the label to "0:00".
            switch (playState) {
               case Preparing: {
                  if (audioService != null) {
                     // While a track is being prepared, the title is taken from the service at
                     // once rather than waiting for a text broadcast.
                     setTitleText(audioService.getNowPlayingText());
                  }
                  updatePlayButtons(true);
                  if (blinker != null && currentTimeView != null) {
                     blinker.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;
               }
               case Playing: {
                  updateSeekBar();
                  updatePlayButtons(true);
                  if (blinker != null && currentTimeView != null) {
                     blinker.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  break;
               }
               case Paused: {
                  updatePlayButtons(false);
                  if (blinker != null) {
                     blinker.start();
                  }
                  break;
               }
               case Stopped: {
                  // onStop sets seekBar to null, so a Stopped broadcast arriving before
                  // updateSeekBar runs again looks the view up here.
                  if (seekBar == null) {
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  updatePlayButtons(false);
                  if (blinker != null && currentTimeView != null) {
                     blinker.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  // A stop clears the title unless it already shows the no_track text. That text
                  // is therefore kept, and any other title, such as a track name, is blanked.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTitleText("");
                  }
                  break;
               }
            }
            // The rows are redrawn after every known state, so each row can follow the new
            // playback state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.mivorio.dev662530.app757573.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               // A missing SEEK_POSITION extra reads as 0, which resets the bar and shows 0:00.
               int pos = intent.getIntExtra("com.mivorio.dev662530.app757573.extra.SEEK_POSITION", 0);
               seekBar.setProgress(pos);
               setCurrentTimeText(TimeFormatter.format(pos));
            }
         }
         else if ("com.mivorio.dev662530.app757573.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String title = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.NOW_PLAYING_TEXT");
            // An empty or missing text shows the no_track string. A real title is blanked when the
            // service is Stopped and the current title is something other than no_track. For
            // example, a late title broadcast after a stop does not bring the old track name back.
            if (title == null || title.length() == 0) {
               title = getString(R.string.no_track);
            }
            else {
               if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                     statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  title = "";
               }
            }
            setTitleText(title);
         }
         else if ("com.mivorio.dev662530.app757573.broadcast.TRACK_CHANGED".equals(action)) {
         }
         else if ("com.mivorio.dev662530.app757573.broadcast.ERROR".equals(action)) {
            // Set error headline at top
            String errorMessage = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.ERROR_MESSAGE");
            // A null message leaves the current title untouched.
            if (errorMessage != null) {
               setTitleText(errorMessage);
            }
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // Nothing to do
         }
         else if ("com.mivorio.dev662530.app757573.SetRingtoneService.ERROR".equals(action)) {
            // Nothing to do
         }
      }
   }

   /**
    * Handles the outcome of load, expand and error requests sent to Audio276290_PlaylistManager. A
    * loaded or expanded list is fetched through the manager's static getCurrentPlaylist, not from
    * the intent.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(final Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.mivorio.dev662530.app757573.Audio276290.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the playlist field is replaced, so it compares the service with the
            // old list. It is true when the service had no list or was playing that old one.
            boolean ensurePlaying = audioService != null &&
                  (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
            // The modes stored in preferences are read first and written onto the loaded list, so
            // the user's last choice overrides the modes the loaded list carried.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist loadedPlaylist = Audio276290_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // Merges the new list into the service so its current track and playback state
               // carry over where the sources match.
               syncServicePlaylist(playlist);

               refreshAdapter();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());
               // The freshly loaded list is written back through the manager with the same file
               // name.
               savePlaylistFile();

               // When the service had no list or was playing the old version of this one, it gets
               // the new list and its start position is reset, whatever syncServicePlaylist
               // decided.
               if (ensurePlaying) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
               updateSeekBar();
               if (audioService != null && isPlayingThisPlaylist()) {
                  if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                     if (blinker != null) {
                        blinker.start();
                     }
                  }
               }
            }
         }
         else if ("com.mivorio.dev662530.app757573.Audio276290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No usable cached file could be loaded, so the list is rebuilt from the resource
            // arrays by the manager.
            expandPlaylist();
         }
         else if ("com.mivorio.dev662530.app757573.Audio276290.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same merge as PLAYLIST_LOADED, but without savePlaylistFile, since expandPlaylist
            // already asked the manager for SAVE_AFTER_EXPANDING.
            boolean ensurePlaying = audioService != null &&
                  (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist loadedPlaylist = Audio276290_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);

               refreshAdapter();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());

               if (ensurePlaying) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
            }
            // The spinner stops even when the manager had no playlist to hand back.
            stopRefreshAnimation();
         }
         else if ("com.mivorio.dev662530.app757573.Audio276290.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         }
         else if ("com.mivorio.dev662530.app757573.Audio276290.PlaylistManager.broadcast.ERROR".equals(action)) {
            // This local hides the statusText field. The title text is not touched by a manager
            // error.
            String statusText = intent.getStringExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS");
            if (statusText != null) {
               // A name that is not a PlaylistStatus constant is ignored. Only ERROR_EXPANDING
               // gets a reaction, which is to stop the spinner.
               PlaylistStatus status;
               try {
                  status = PlaylistStatus.valueOf(statusText);
               }
               catch (IllegalArgumentException e) {
                  return;
               }
               switch (status) {
                  case ERROR_EXPANDING: {
                     stopRefreshAnimation();
                     break;
                  }
               }
            }
         }
      }
   }

   /**
    * Hands mergedList to the service while keeping the service's current track and playback state.
    * A service without a list just receives the new one. If the service list differs in content
    * from the activity's playlist field and comes from another source, it returns early and the
    * service keeps its own list. A null service or null list does nothing.
    */
   private void syncServicePlaylist(Playlist mergedList) {
      if (audioService != null && mergedList != null) {
         Playlist serviceList = audioService.getPlaylist();
         if (serviceList != null) {
            // A static reset on Playlist runs before any comparison whenever the service already
            // has a list.
            Playlist.reset();
            // Carry the service's current track over to the new playlist
            if (!serviceList.contentEquals(playlist)) {
               if (!serviceList.isSameAs(mergedList)) {
                  return;
               }
               int index = serviceList.getCurrentIndex();
               // The service's index is trusted only if the item there is the track the service is
               // on. Otherwise the track is searched in mergedList, first as an item and then by
               // uri. For example, index -1 with the current track at position 2 by uri gives
               // current index 2.
               if (index == -1 || !AudioItem.isSameTrack(serviceList.getItem(index), audioService.getCurrentItem())) {
                  AudioItem currentTrack = audioService.getCurrentItem();
                  if (currentTrack != null) {
                     index = mergedList.indexOf(currentTrack);
                     if (index == -1) {
                        index = mergedList.indexOfUri(currentTrack.uri);
                     }
                  }
                  else {
                     index = -1;
                  }
               }
               // An index of -1, or one that is out of range, leaves mergedList's own current
               // index as it was.
               if (mergedList.isValidIndex(index)) {
                  mergedList.setCurrentIndex(index);
               }
            }
            // Copies the service's state so rows and saved preferences show the right playback
            // state for the merged list.
            mergedList.playbackState = audioService.getPlaybackState();
         }
         // startPosition is reset each time the service gets a new list, here and everywhere else
         // setPlaylist is called.
         audioService.setPlaylist(mergedList);
         audioService.startPosition = 0;
      }
   }

   /**
    * Handles the bottom control buttons. Play, pause and stop are sent to the service as start
    * intents and need it bound. Previous and next go to the service only when it plays this
    * playlist. Otherwise they only move this list's cursor and redraw it without starting
    * playback. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
    */
   @Override
   public void onClick(View view) {
      if (view != null) {
         int id = view.getId();
         if (id == R.id.play) {
            if (audioService != null) {
               // Pushes this screen's list to the service first, so play always acts on it even if
               // the service was playing another list.
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               // The intent names the service's own action and class, so startService delivers the
               // command to the already running bound service.
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               // Plays from the list's current index, or from 0 when there is no playlist.
               intent.putExtra("com.mivorio.dev662530.app757573.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
               startService(intent);

               getAnalyticsEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if (id == R.id.pause) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if (id == R.id.stop) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if (id == R.id.prev) {
            boolean rewound = false;
            if (isPlayingThisPlaylist()) {
               Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
               startService(intent);
               rewound = true;
            }
            if (!rewound) {
               if (playlist != null) {
                  // Without active playback here only the cursor moves. The chosen row becomes the
                  // starting point for the next Play press.
                  playlist.previous();
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         }
         else if (id == R.id.next) {
            boolean advanced = false;
            if (isPlayingThisPlaylist()) {
               Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(intent);
               advanced = true;
            }
            if (!advanced) {
               if (playlist != null) {
                  playlist.advance(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         }
         else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so a press from that state turns
            // shuffle off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
               case OFF: {
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;
               }
               case ONE_TRACK: {
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;
               }
               case ALL_TRACKS: {
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
               }
               default:
                  break;
            }
         }
      }
   }

   /**
    * Each start reloads the player type, binds AudioService once, registers the three receivers
    * that onStop removed, and refreshes the seek bar.
    */
   @Override
   protected void onStart() {
      super.onStart();

      playerType = PodcastPreferences.getDefaultPlayMode(this);

      // bindRequested blocks a second bindService while the first is still pending, because
      // serviceBound only turns true in onServiceConnected.
      if (!serviceBound && !bindRequested) {
         bindRequested = true;
         Intent intent = new Intent("com.mivorio.dev662530.app757573.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
         bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }

      // Each receiver is registered only when its field is null. onStop unregisters it and nulls
      // the field, so start and stop stay paired and nothing is registered twice.
      if (audioReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.mivorio.dev662530.app757573.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.mivorio.dev662530.app757573.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.mivorio.dev662530.app757573.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.mivorio.dev662530.app757573.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.mivorio.dev662530.app757573.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null) {
            registerAppReceiver(audioReceiver, intentFilter);
         }
      }
      if (ringtoneReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.mivorio.dev662530.app757573.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            registerAppReceiver(ringtoneReceiver, intentFilter);
         }
      }
      if (playlistReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.mivorio.dev662530.app757573.Audio276290.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.mivorio.dev662530.app757573.Audio276290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.mivorio.dev662530.app757573.Audio276290.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.mivorio.dev662530.app757573.Audio276290.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.mivorio.dev662530.app757573.Audio276290.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            registerAppReceiver(playlistReceiver, intentFilter);
         }
      }

      // This may run before the service connects. In that case the bar is disabled until
      // onServiceConnected calls it again.
      updateSeekBar();
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   protected void onPause() {
      super.onPause();

      // Writes the first visible row and the playlist's state and current track, so refreshAdapter
      // can scroll back after recreation.
      savePreferences();

      retainingInstance = false;
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * True only when a service and a playlist both exist and the playlist isSameAs the service's
    * list. Most UI updates are guarded by it, so playback of another list does not drive this
    * screen.
    */
   private boolean isPlayingThisPlaylist() {
      return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
   }

   /**
    * Rebinds the seek bar to the service. The view is looked up again on each call because onStop
    * nulls it. The bar is enabled only for this playlist, its maximum is set to the track
    * duration, and the position, total time and play buttons are refreshed.
    */
   private void updateSeekBar() {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
               seekBar.setMax(audioService.getDuration());
               // titleView is null only before the first lookup or after onStop or playTrack reset
               // it. So the title is filled from the service just after those points, not on every
               // call.
               if (titleView == null) {
                  setTitleText(audioService.getNowPlayingText());
               }
               int current = audioService.getPosition();
               // -1 means no position is available, which shows as 0 and "0:00". The same holds
               // for a duration of -1.
               if (current != -1) {
                  seekBar.setProgress(current);
                  setCurrentTimeText(TimeFormatter.format(current));
               }
               else {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }
               int total = audioService.getDuration();
               if (total != -1) {
                  setTotalTimeText(TimeFormatter.format(total));
               }
               else {
                  setTotalTimeText("0:00");
               }
               // Starts the once-a-second progress loop only while playing. The loop stops itself
               // when playback stops.
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
            else {
               seekBar.setProgress(0);
            }
            // A new listener is attached on every call. Only user drags seek, and only when this
            // playlist is the one playing. Programmatic setProgress calls arrive with fromTouch
            // false and are ignored.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                  if (fromTouch && audioService != null) {
                     if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                     }
                     setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }
               @Override
               public final void onStartTrackingTouch(SeekBar seekBar) {}
               @Override
               public final void onStopTrackingTouch(SeekBar seekBar)  {}
            });
            // Reached only when audioService is non-null, because of the guard above.
            updatePlayButtons(audioService.isPlaying());
         }
         else {
            seekBar.setEnabled(false);
         }
      }
   }

   /**
    * Saves an expandable playlist unless the manager is already saving or expanding. Then it
    * cancels the cache check, unbinds the player, unregisters the receivers, drops the cached
    * title and seek bar views, and stops the spinner.
    */
   @Override
   protected void onStop() {
      super.onStop();

      if (playlistExpandable && !Audio276290_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylistFile();
      }

      if (cacheStateTask != null) {
         cacheStateTask.cancel(true);
         cacheStateTask = null;
      }

      // A completed or still pending binding is undone here. The flags are reset so onStart will
      // bind again.
      if (serviceBound || bindRequested) {
         unbindService(playerConnection);
         serviceBound = false;
         bindRequested = false;
      }
      if (audioReceiver != null) {
         unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }
      if (ringtoneReceiver != null) {
         unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistReceiver != null) {
         unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }
      // Clearing these makes the next updateSeekBar look the views up again and reload the title
      // from the service.
      titleView = null;
      seekBar = null;

      stopRefreshAnimation();
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();

      // A running track info fetch is cancelled and the pending item dropped, so no result arrives
      // for a dead activity.
      if (pendingTask != null) {
         pendingTask.cancel(true);
         pendingTask = null;
      }
      pendingItem = null;

      if (blinker != null) {
         blinker.stop();
      }

      // The only place the service reference is cleared.
      audioService = null;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
      // Request 50 is the write-settings screen opened by handleWriteSettingsPermission. The
      // outcome is decided by canWriteSettings, not by resultCode. When allowed, the saved type
      // and row continue to the storage permission step. Otherwise the pending request is dropped.
      if (requestCode == 50) {
         if (canWriteSettings()) {
            if (pendingType != -1 && pendingItemId != -1) {
               handleStoragePermission(pendingType, pendingItemId);
            }
         } else {
            pendingType = -1;
            pendingItemId = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, intent);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Request codes 1, 2 and 3 are the sound types that handleStoragePermission passed as request
    * codes. Each code is mapped back to its RingtoneManager type, and the sound is set only if the
    * first grant result is GRANTED. The pending fields are cleared afterwards in every case,
    * including codes passed to super.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case 1: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }
         case 2: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }
         case 3: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
            }
            break;
         }
         default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
      }
      pendingType = -1;
      pendingItemId = -1;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // The share action is shown in the toolbar only when shareInMenu is set. Otherwise it is
      // removed from the menu.
      if (shareInMenu) {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null) {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }

      // refreshItem is kept only when a refresh action is wanted. A spinner requested before the
      // menu existed is started now.
      if (needRefreshAction) {
         refreshItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady) {
            startRefreshAnimation();
         }
      }
      else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Runs before each display of the menu and checks the sub-item that matches the stored shuffle
    * and repeat modes. A missing submenu or item is skipped.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if (item != null) {
         SubMenu subMenu = item.getSubMenu();
         if (subMenu != null) {
            Playlist.ShuffleMode mode = getShuffleMode();
            int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            item = subMenu.findItem(itemId);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }
      item = menu.findItem(R.id.repeat_mode);
      if (item != null) {
         SubMenu subMenu = item.getSubMenu();
         if (subMenu != null) {
            Playlist.RepeatMode mode = getRepeatMode();
            int itemId;

            switch (mode) {
               case ONE_TRACK: itemId = R.id.repeat_mode_single; break;
               case ALL_TRACKS: itemId = R.id.repeat_mode_all; break;
               case OFF:
               // Any mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
               default:                 itemId = R.id.repeat_mode_off; break;
            }
            item = subMenu.findItem(itemId);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Items left unhandled fall through to super. This includes the two shuffle entries, which
      // change the mode and still return false here, and the repeat entries when there is no
      // playlist.
      boolean handled = false;

      switch (item.getItemId()) {
         case R.id.stop: {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            handled = true;
            break;
         }

         case R.id.shuffle_mode_off: {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         }
         case R.id.shuffle_mode_on: {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         }
         case R.id.repeat_mode_off: {
            // Repeat entries act only when a playlist exists. Without one the mode is not changed
            // and the item goes to super.
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;
         }
         case R.id.repeat_mode_single: {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         }
         case R.id.repeat_mode_all: {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         }
         case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         }
         // Refresh saves the scroll position and then rebuilds the playlist through the manager,
         // which starts the spinner.
         case R.id.refresh: {
            savePreferences();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
         }
         case R.id.share: {
            String nowPlaying = "";
            // The service's track is used whichever playlist it belongs to. The no_track text is
            // never shared. A remote item adds its uri, so "Song" with uri u gives the
            // listening_to text followed by " u".
            if (audioService != null && audioService.hasTrack()) {
               String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0) {
                  if (!title.equals(getString(R.string.no_track))) {
                     nowPlaying = getString(R.string.listening_to, title);
                  }
               }
               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null && currentItem.isRemote()) {
                  if (nowPlaying.length() > 0) {
                     nowPlaying += " ";
                  }
                  nowPlaying += currentItem.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
               // Without a service track, the current row of this list is formatted instead. If
               // both are missing, the message falls back to the default name.
               nowPlaying = formatNowPlaying(playlist.getCurrentItem());
            }
            String message = nowPlaying.length() == 0
                  ? getString(R.string.listening_to, DefaultNames.getName(this, fallbackTitleId))
                  : nowPlaying;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);
            handled = true;
            break;
         }
      }
      if (!handled) {
         handled = super.onOptionsItemSelected(item);
      }
      return handled;
   }

   /**
    * Builds the long-press menu for one row. The group id carries the action and the item id
    * carries the row position, which onContextItemSelected reads back. Group 6 is track info, 1
    * ringtone, 2 notification, 3 alarm and 4 share. An invalid position gives no menu.
    */
   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int position) {
      if (playlist == null || !playlist.isValidIndex(position)) {
         return;
      }
      AudioItem item = playlist.getItem(position);
      if (item != null) {
         menu.setHeaderTitle(item.title);
         // The track info entry is added only when the row has an item. A null item gets the
         // generic header and only the sound and share entries.
         menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs isPhoneUnavailable to be true, which it is unless the device
      // reports PHONE_TYPE_NONE.
      if (ringtoneAllowed && isPhoneUnavailable()) {
         menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
         menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
         menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
         menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      // The item id is the row position given in onCreateItemContextMenu. -1 goes straight to super.
      int position = item.getItemId();
      boolean handled;
      // Dispatches on the group id. 14 and 15 play the row. 16 and 17 pause or stop it when it is
      // the current row of the list the service plays. 18 rewinds it. 11 and 12 download with and
      // without autoplay. 13 cancels a download and 19 deletes the cached copy. 6 opens track
      // info, 1 to 3 set sounds and 4 shares. Unknown groups return super's answer directly.
      if (position != -1) {
         int id = item.getGroupId();
         switch (id) {
            case 14: {
               playTrack(position);
               getAnalyticsEventName();
               getActivityTitleForAnalytics();
               break;
            }
            case 15: {
               playTrack(position);
               getAnalyticsEventName();
               getActivityTitleForAnalytics();
               break;
            }
            case 16: {
               if (audioService != null && playlist != null) {
                  if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                     audioService.startPosition = 0;
                     audioService.setAutoPlay(false);
                     Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                     startService(intent);
                  }
               }
               break;
            }
            case 17: {
               if (audioService != null && playlist != null) {
                  if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                     audioService.startPosition = 0;
                     audioService.setAutoPlay(false);
                     Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                     startService(intent);
                  }
               }
               break;
            }
            case 18: {
               if (audioService != null && playlist != null) {
                  boolean update = false;
                  // For the playing row, the player seeks to 0 and the cached progress is reset.
                  // For any other row only the cached progress is reset, which needs a bound cache
                  // service. The list is redrawn only when something changed.
                  if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                     audioService.startPosition = 0;
                     audioService.setAutoPlay(false);
                     audioService.seekTo(0);
                     if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                     }
                     update = true;
                  }
                  else if (cacheService != null) {
                     cacheService.setProgress(playlist.getUri(position), 0);
                     update = true;
                  }
                  if (update) {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            }
            case 12: {
               if (playlist != null) {
                  AudioItem trackItem = playlist.getItem(position);
                  // Only downloadable, non-live items are fetched. The bound service is used
                  // directly, and without it the request is sent to AudioCacheService as an
                  // intent.
                  if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLiveStream()) {
                     if (cacheService != null) {
                        cacheService.download(trackItem.uri, false, false);
                     }
                     else {
                        Intent intent = new Intent("com.mivorio.dev662530.app757573.AudioCache.action.DOWNLOAD", null,
                           getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", trackItem.uri);
                        // Don't auto-play
                        intent.putExtra("com.mivorio.dev662530.app757573.extra.AUTOPLAY", false);
                        startService(intent);
                     }
                  }
               }
               break;
            }
            case 11: {
               if (playlist != null) {
                  AudioItem trackItem = playlist.getItem(position);
                  if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLiveStream()) {
                     if (cacheService != null) {
                        cacheService.download(trackItem.uri, false, true);
                     }
                     else {
                        Intent intent = new Intent("com.mivorio.dev662530.app757573.AudioCache.action.DOWNLOAD", null,
                           getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", trackItem.uri);
                        intent.putExtra("com.mivorio.dev662530.app757573.extra.AUTOPLAY", true);
                        startService(intent);
                     }
                     getAnalyticsEventName();
                     getActivityTitleForAnalytics();
                  }
               }
               break;
            }
            case 13: {
               if (playlist != null && cacheService != null) {
                  AudioItem cacheItem = playlist.getItem(position);
                  if (cacheItem != null) {
                     cacheService.cancelDownload(cacheItem.uri);
                  }
               }
               break;
            }
            case 19: {
               if (playlist != null) {
                  AudioItem deleteItem = playlist.getItem(position);
                  if (deleteItem != null) {
                     if (cacheService != null) {
                        cacheService.deleteItem(deleteItem.uri);
                     }
                     else {
                        Intent intent = new Intent("com.mivorio.dev662530.app757573.AudioCache.action.DELETE", null,
                           getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", deleteItem.uri);
                        startService(intent);
                     }
                  }
               }
               break;
            }
            case 6: {
               if (playlist != null) {
                  AudioItem trackItem = playlist.getItem(position);
                  if (trackItem != null) {
                     trackItem.source.isLiveStream();
                     // The row is stored for onPrepareDialog, which starts the fetch when dialog 3
                     // is shown.
                     pendingItem = trackItem;
                     showDialog(3);
                  }
               }
               break;
            }
            case 1: {
               if (ringtoneAllowed) {
                  // Setting a sound first needs permission to write system settings. If that is
                  // missing, the user is sent to the settings screen, and the flow resumes in
                  // onActivityResult before the storage permission is asked for.
                  if (canWriteSettings()) {
                     handleStoragePermission(1, position);
                  } else {
                     handleWriteSettingsPermission(1, position);
                  }
               }
               break;
            }
            case 2: {
               if (notificationAllowed) {
                  if (canWriteSettings()) {
                     handleStoragePermission(2, position);
                  } else {
                     handleWriteSettingsPermission(2, position);
                  }
               }
               break;
            }
            case 3: {
               if (alarmAllowed) {
                  if (canWriteSettings()) {
                     handleStoragePermission(3, position);
                  } else {
                     handleWriteSettingsPermission(3, position);
                  }
               }
               break;
            }
            case 4: {
               if (shareAllowed) {
                  String message;

                  Intent intent = null;
                  if (playlist != null) {
                     AudioItem trackItem = playlist.getItem(position);
                     if (trackItem != null) {
                        String nowPlaying = formatNowPlaying(trackItem);
                        // An item that formats to nothing is shared with the default name, like
                        // the toolbar share action.
                        message = nowPlaying.length() == 0 ? getString(R.string.listening_to,
                           DefaultNames.getName(this, fallbackTitleId)) : nowPlaying;

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                     }
                     else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  }
                  else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
                  if (intent != null) {
                     startActivity(intent);
                  }
               }
               break;
            }
            default:
               return super.onContextItemSelected(item);
         }
         handled = true;
      }
      else {
         handled = super.onContextItemSelected(item);
      }
      return handled;
   }

   @Override
   protected void onUserLeaveHint() {

   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   /**
    * Inflates the player controls, wires the buttons, sets up the list, restores dialog and
    * startup state, then gets the playlist. If the manager is idle, an expandable list is
    * requested from its cached file, and any other list is built from resource arrays and shown at
    * once. If the manager is busy, the list arrives later by broadcast.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setToolbarTitle(R.string.Audio276290_activity_title);

      final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // With NO_ID the inflated controls keep the id from their own layout instead of taking
         // the stub's id.
         stub.setInflatedId(View.NO_ID);
         View pauseView = stub.inflate();
         if (pauseView == null) {
            stub.setVisibility(View.GONE);
         }
      }

      // The buttons are kept in fields because updatePlayButtons toggles their visibility on each
      // state change.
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
      final ImageButton prev = (ImageButton) findViewById(R.id.prev);
      if (prev != null) {
         prev.setOnClickListener(this);
      }
      final ImageButton next = (ImageButton) findViewById(R.id.next);
      if (next != null) {
         next.setOnClickListener(this);
      }
      final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffle != null) {
         shuffle.setOnClickListener(this);
      }
      final ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeat != null) {
         repeat.setOnClickListener(this);
      }

      // The layout must contain the list view, since recyclerView is used without null checks here
      // and in the receivers.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      boolean restoredTrackInfo = false;
      if (savedInstanceState != null) {
         // Keys match onSaveInstanceState. A missing key gives false, null or 0, which is the same
         // as a fresh start.
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastFailedUrl = savedInstanceState.getString("LastBad7Html");

         pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         // True when a track info fetch or dialog was in progress before recreation.
         restoredTrackInfo = pendingItem != null || showingTrackInfo;
         infoTitle = savedInstanceState.getString("TrackInfoTitle");
         infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         infoArtist = savedInstanceState.getString("TrackInfoArtist");
         infoYear = savedInstanceState.getString("TrackInfoYear");
         infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         infoDescription = savedInstanceState.getString("TrackInfoDescription");
         infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            // The title is restored before any service broadcast can change it.
            setTitleText(statusText);
         }
         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      pendingAutoPlay = false;

      if (!Audio276290_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(
                 this,
                 R.array.Audio276290_track_types,
                 R.array.Audio276290_track_files);
         if (playlistExpandable) {
            needRefreshAction = true;
            // Look for cached playlist file.
            loadPlaylist(!showingTrackInfo && !restoredTrackInfo ? 86400000L : 0L);
         } else {
            // A non-expandable list is built at once from the title, file, description and type
            // arrays, with the stored modes, and shown without any broadcast.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.id = "Audio276290/playlist_757573_662530_276290";
            expander = expander.addTracks(this,
                    R.array.Audio276290_track_files,
                    R.array.Audio276290_track_titles,
                    R.array.Audio276290_track_descriptions,
                    R.array.Audio276290_track_types);
            expander.source = Playlist.PlaylistSource.AUTOMATIC;
            expander.shuffleMode = getShuffleMode();
            expander.repeatMode = getRepeatMode();
            expander.ownerClassName = getClass().getName();
            playlist = expander.build();
            refreshAdapter();
         }
      } else {
         // While the manager is busy only a fresh instance recomputes expandability. A recreated
         // one keeps the restored flags, and the list comes through PlaylistManagerReceiver.
         if (savedInstanceState == null) {
            // New instance. See if playlist is expandable.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio276290_track_types,
                    R.array.Audio276290_track_files);
            needRefreshAction = playlistExpandable;
         }
         if (Audio276290_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
         }
      }

      // Volume keys control the music stream.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
      final WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
      final Display display = wm.getDefaultDisplay();
      if (display != null) {
         // The display rotation at creation is kept in displayRotation.
         displayRotation = display.getRotation();
      }

      // -1 means no toolbar swatch yet, so the colours come from the toolbar theme until
      // onToolbarSwatchReady supplies a headline colour.
      applyToolbarColor(-1);
   }

   @Override
   public void onSaveInstanceState(Bundle state) {
      super.onSaveInstanceState(state);

      // The pending item is stored only when a fetch is running, so onCreate can treat its
      // presence as a fetch in progress.
      if (pendingItem != null) {
         state.putParcelable("GettingTrackInfo", pendingItem);
      }
      state.putString("LastBad7Html", lastFailedUrl);
      state.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read from the dialog only while it is showing. Otherwise the key is
      // left out and onCreate restores 0.
      if (showingTrackInfo && infoView != null) {
         final View scrollView = infoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            infoScrollY = scrollView.getScrollY();
            state.putInt("TrackInfoScrollY", infoScrollY);
         }
      }
      state.putString("TrackInfoTitle", infoTitle);
      state.putString("TrackInfoAlbum", infoAlbum);
      state.putString("TrackInfoArtist", infoArtist);
      state.putString("TrackInfoYear", infoYear);
      state.putString("TrackInfoShoutcast", infoShoutcast);
      state.putString("TrackInfoDescription", infoDescription);

      // Startup state
      state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      state.putBoolean("NeedRefreshAction", needRefreshAction);
      state.putBoolean("PlaylistIsExpandable", playlistExpandable);

      // Title state
      state.putString("StatusText", statusText);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // Only an expandable list is refreshed on restart. An EXPANDED status expands again, and
      // SAVED reloads the file if it is at most a day old. Any other status leaves the list as it
      // is.
      if (playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus status = Audio276290_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(24 * 60 * 60 * 1000);
         }
      }
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio276290_activity_title);
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   public void onItemClick(int position) {
      // Negative positions, such as a row that is no longer in the adapter, are ignored.
      if (position < 0) {
         return;
      }
      playTrack(position);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Managed dialogs. Id 2 shows the track info view and id 3 shows an indeterminate progress
    * while info is fetched. The framework creates each once and reuses it until removeDialog,
    * which is why the code removes 3 after every fetch.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;

      switch (id) {
         case 2: {
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept in infoView, because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll offset.
            infoView = inflater.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
               .setTitle(R.string.audio_context_menu_track_info)
               .setView(infoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                     // Clearing the flag stops saved state from reporting the dialog as open, so
                     // onCreate uses the normal age limit for the playlist load.
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  // In case back button is hit
                  @Override
                  public final void onCancel(DialogInterface dialog) {
                     showingTrackInfo = false;
                  }
               })
            ;
            dialog = builder.create();
            break;
         }
         case 3: {
            ProgressDialog pd = new ProgressDialog(this);
            dialog = pd;
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  // Cancelling the progress dialog cancels the fetch, drops the pending item and
                  // removes the dialog, so the next showDialog(3) builds a fresh one.
                  if (pendingTask != null) {
                     pendingTask.cancel(true);
                     pendingTask = null;
                     pendingItem = null;
                     removeDialog(3);
                  }
               }
            });
            break;
         }
         default: {
            dialog = super.onCreateDialog(id);
         }
      }

      return dialog;
   }

   /**
    * Dialog 2 is filled from the info fields on every show. Each section's heading, separator and
    * text are shown or hidden together by whether its field is empty. Dialog 3 starts the fetch
    * for pendingItem when shown.
    */
   @Override
   protected void onPrepareDialog(int dialogId, Dialog dialog) {
      super.onPrepareDialog(dialogId, dialog);

      if (dialogId == 2) {
         if (showingTrackInfo && infoView != null) {
            final TextView titleText = (TextView) infoView.findViewById(R.id.title_text);
            if (titleText != null) {
               if (infoTitle != null && infoTitle.length() > 0) {
                  titleText.setText(infoTitle);
               }
               else {
                  titleText.setText(getString(R.string.track_has_no_title));
               }
            }

            View heading = infoView.findViewById(R.id.artist_heading);
            View line     = infoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
            if (infoArtist != null && infoArtist.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (artistText != null) {
                  artistText.setText(infoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }
            heading = infoView.findViewById(R.id.album_heading);
            line    = infoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
            if (infoAlbum != null && infoAlbum.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (albumText != null) {
                  albumText.setText(infoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            }

            heading = infoView.findViewById(R.id.year_heading);
            line    = infoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
            if (infoYear != null && infoYear.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (yearText != null) {
                  yearText.setText(infoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            }

            heading = infoView.findViewById(R.id.shoutcast_heading);
            line    = infoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
            if (infoShoutcast != null && infoShoutcast.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (shoutcastText != null) {
                  shoutcastText.setText(infoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
               }
            }

            heading = infoView.findViewById(R.id.description_heading);
            line    = infoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);
            if (infoDescription != null && infoDescription.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (descriptionText != null) {
                  descriptionText.setText(infoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     // The scroll is posted so it runs after the dialog has laid out the new
                     // description text.
                     scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                           scrollView.scrollTo(0, infoScrollY);
                        }
                     });
                  }
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }
         }
      }
      else if (dialogId == 3) {
         final AudioItem item = pendingItem;
         if (item != null) {
            // A live stream is only fetched over the network when its uri differs from
            // lastFailedUrl. Otherwise the dialog goes straight to showing no metadata.
            if (item.source.isLiveStream()) {
               if (isNewErrorHtml(item.uri)) {
                  pendingItem = item;
                  // A live stream's info is fetched over the network from its uri, with a metadata
                  // listener that reports back for this item.
                  TrackInfoFetchTask fetchTask = new TrackInfoFetchTask(new Audio276290MetadataListener(this, item));
                  pendingTask = fetchTask;
                  fetchTask.execute(item.uri);
               } else {
                  // A repeat of lastFailedUrl is not fetched again. The dialog is completed with
                  // LoadResult.empty(), so only the item's own title and description show.
                  showTrackInfo(item, LoadResult.empty());
               }
            } else {
               pendingItem = item;
               TrackInfoListener listener = new Audio276290TrackInfoListener(this, item);
               if (item.isAsset()) {
                  AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                  pendingTask = task;
                  try {
                     // Asset paths are prefixed with the playlist folder when it is non-empty. For
                     // example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
                     String trackFile = item.uri;
                     String dir = playlist != null ? playlist.folder : null;
                     if (dir != null && !"".equals(dir)) {
                        trackFile = dir + "/" + trackFile;
                     }
                     task.execute(getAssets().openFd(trackFile));
                  }
                  catch (IOException ioex) {
                     // If the asset cannot be opened, the pending fields are cleared and the
                     // progress dialog is removed. The removal is posted so it runs after
                     // onPrepareDialog returns.
                     ioex.printStackTrace();
                     pendingTask = null;
                     pendingItem = null;
                     if (handler != null) {
                        handler.post(new Runnable() {
                           @Override
                           public void run() {
                              removeDialog(3);
                           }
                        });
                     }
                  }
               } else {
                  // Any non-live, non-asset item is read as a local file from its uri.
                  LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
                  pendingTask = task;
                  task.execute(item.uri);
               }
            }
         }
         else {
            // Nothing to fetch, so the progress dialog is removed as soon as the handler runs.
            if (handler != null) {
               handler.post(new Runnable() {
                  @Override
                  public void run() {
                     removeDialog(3);
                  }
               });
            }
         }
      }
   }

   /**
    * Background check that brings cache entries in line with files on disk and with current
    * playback. The activity field must be set before execute, because doInBackground reads the
    * playlist and both services from it off the main thread. onPostExecute redraws the list when
    * anything changed.
    */
   final class CacheStateTask extends AsyncTask {
      Audio276290 activity;

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final Object doInBackground(Object[] params) {
         boolean changed = false;

         if (activity.playlist != null && activity.cacheService != null) {

            // When isAutoDelete is false, file stays null, so every complete cached item is marked
            // incomplete.
            boolean useCache = CachePreferences.isAutoDelete();
            boolean continueDownloads = CachePreferences.isAutoDownloadEnabled();

            if (activity.audioService != null) {

               // When another playlist is playing, AudioItem.empty() is used as the playing item so
               // no row of this list matches.
               boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
               AudioItem playingItem = playingThisPlaylist ?
                     activity.audioService.getCurrentItem() : AudioItem.empty();

               int count = activity.playlist.size();
               // The loop checks isCancelled on each row, so cancel(true) from onStop ends it
               // between items.
               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null) {
                     String mediaFile = item.uri;
                     boolean isPlayingItem = item.isSameAs(playingItem);

                     // If the item is in the cache, make sure its cached state is correct.
                     if (activity.cacheService.hasItem(mediaFile)) {
                        CacheItem cacheItem = activity.cacheService.getItem(mediaFile);
                        if (cacheItem.complete) {
                           // Make sure the file is still there
                           File file = useCache && activity.cacheService != null &&
                                 mediaFile != null && mediaFile.length() != 0 ?
                                 new File(activity.cacheService.getFilePath(mediaFile)) : null;
                           if (file == null || !file.exists()) {
                              activity.cacheService.setComplete(mediaFile, false);
                              changed = true;
                           }
                        }

                        // Make sure the playing state is shown correctly.
                        CacheItem.CacheState playState = cacheItem.state;
                        // With auto-download on, queued items are started again if downloadable
                        // and not live. Otherwise a cached PLAYING or STREAMING mark is reset to
                        // STOPPED for every row that is not the one this playlist is playing.
                        if (continueDownloads && playState == CacheItem.CacheState.QUEUED) {
                           // Try to download it
                           if (item.isDownloadable() && !item.source.isLiveStream()) {
                              activity.cacheService.download(item.uri, false, false);
                           }
                        }
                        else if (playState == CacheItem.CacheState.PLAYING ||
                              playState == CacheItem.CacheState.STREAMING) {
                           if (!playingThisPlaylist || !isPlayingItem) {
                              activity.cacheService.setStatus(mediaFile, CacheItem.CacheState.STOPPED);
                              changed = true;
                           }
                        }
                     }

                     // If the item is playing, put that fact in the cache.
                     if (playingThisPlaylist && isPlayingItem) {
                        // The current item's cache state is set from the player: STREAMING or
                        // PLAYING while playing, PAUSED while paused. Any other state leaves it as
                        // it is.
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              activity.cacheService.setStatus(mediaFile, CacheItem.CacheState.STREAMING);
                           }
                           else {
                              activity.cacheService.setStatus(mediaFile, CacheItem.CacheState.PLAYING);
                           }
                           changed = true;
                        }
                        else if (activity.audioService.isPaused()) {
                           activity.cacheService.setStatus(mediaFile, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            }
            else {
               // No audio service
               int count = activity.playlist.size();
               // Without a player service only the completeness check runs, so play states in the
               // cache stay as they are.
               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null) {
                     String mediaFile = item.uri;

                     // If the item is in the cache, make sure its cached state is correct.
                     if (activity.cacheService.hasItem(mediaFile)) {
                        CacheItem cacheItem = activity.cacheService.getItem(mediaFile);
                        if (cacheItem.complete) {
                           // Make sure the file is still there
                           File file = useCache && activity.cacheService != null &&
                                 mediaFile != null && mediaFile.length() != 0 ?
                                 new File(activity.cacheService.getFilePath(mediaFile)) : null;
                           if (file == null || !file.exists()) {
                              activity.cacheService.setComplete(mediaFile, false);
                              changed = true;
                           }
                        }
                     }
                  }
               }
            }
         }
         else {
            if (activity.playlist != null) {
               AudioCacheService service = activity.cacheService;
            }
            changed = false;
         }

         // The Boolean tells onPostExecute whether a redraw is needed.
         return new Boolean(changed);
      }

      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean) result;

         // A cancelled task never redraws, even if it changed entries before stopping.
         if (!isCancelled() && changed && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

   }

   /**
    * Stores the sound type and row, then asks the user to open the system write-settings screen
    * for this package. OK opens it with request 50, which resumes in onActivityResult. Cancel or
    * back drops the pending request.
    */
   private void handleWriteSettingsPermission(int sound, int position) {
      pendingType = sound;
      pendingItemId = position;
      showConfirmDialog(
         getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int choice) {
               // showConfirmDialog uses this listener for both buttons, so any choice other than
               // BUTTON_POSITIVE clears the pending fields.
               switch (choice) {
                  case DialogInterface.BUTTON_POSITIVE:
                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     intent.setData(Uri.parse("package:com.mivorio.dev662530.app757573"));
                     startActivityForResult(intent, 50);
                     break;
                  default:
                     pendingType = -1;
                     pendingItemId = -1;
                     break;
               }
            }
         }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
               pendingType = -1;
               pendingItemId = -1;
            }
         });
   }

   /**
    * Second permission step. The sound type is also the request code, so
    * onRequestPermissionsResult can map it back: type 2 asks with code 2, which sets a
    * notification sound. With the permission granted, the sound is set at once and the pending
    * fields are cleared. Otherwise the user may see an explanation first.
    */
   private void handleStoragePermission(int type, int position) {
      pendingType = type;
      pendingItemId = position;
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                 Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Shown when the platform advises a rationale. Only OK goes on to the system
            // permission request, using pendingType as the code.
            showConfirmDialog(getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int choice) {
                  switch (choice) {
                     case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Audio276290.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE},
                           pendingType);
                        break;
                     default:
                        pendingType = -1;
                        pendingItemId = -1;
                        break;
                  }
               }
            },
               new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     pendingType = -1;
                     pendingItemId = -1;
                  }
               });
         }
         else {
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE},
               type);
         }
      }
      else {
         switch (type) {
            case 1: {
               setAsSound(position, RingtoneManager.TYPE_RINGTONE);
               break;
            }
            case 2: {
               setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
               break;
            }
            case 3: {
               setAsSound(position, RingtoneManager.TYPE_ALARM);
               break;
            }
         }
         pendingType = -1;
         pendingItemId = -1;
      }
   }

   /**
    * Asks the manager to load the saved list file. maxAge is in milliseconds and is passed through
    * unchanged. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    */
   private void loadPlaylist(long maxAge) {
      Intent intent = new Intent("com.mivorio.dev662530.app757573.Audio276290.PlaylistManager.action.LOAD", null,
        this, Audio276290_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", "Audio276290_playlist.json");
      intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(intent);
   }

   /**
    * Receives the outcome of a track info fetch for item. It clears the pending task and item,
    * then on the handler removes the progress dialog, fills the info fields and opens dialog 2.
    * Artist, album and year are always blanked here, so those sections are hidden.
    */
   void showTrackInfo(final AudioItem item, final LoadResult result) {
      pendingTask = null;
      pendingItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(3);
               // A null result and LoadResult.empty() (a failed stream lookup) both fall back
               // to the item's own title with no stream block.
               if (result != null && result != LoadResult.empty()) {
                  String nl = System.getProperty("line.separator");
                  if (result.getSongTitle().length() > 0) {
                     // A stream song title is placed under the item title after a blank line. For
                     // example, "Radio" and "Song" give "Radio", two line separators, then "Song".
                     infoTitle = item.title + nl + nl + result.getSongTitle();
                  }
                  else {
                     infoTitle = item.title;
                  }
                  // A non-zero online value counts as online. The listener lines follow, one per
                  // line separator.
                  infoShoutcast = result.online != 0 ? getString(R.string.metadata_status_online) :
                     getString(R.string.metadata_status_offline);
                  infoShoutcast += nl;
                  infoShoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                  infoShoutcast += nl;
                  infoShoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners);
                  infoShoutcast += nl;
                  infoShoutcast += getString(R.string.metadata_max_listeners, result.maxListeners);
                  infoShoutcast += nl;
                  infoShoutcast += getString(R.string.metadata_bitrate, result.bitrate);
               }
               else {
                  infoTitle = item.title;
                  infoShoutcast = "";
               }
               infoArtist = "";
               infoAlbum = "";
               infoYear = "";
               // The description always comes from the item and the scroll starts at the top.
               infoDescription = item.description;
               infoScrollY = 0;

               showingTrackInfo = true;
               showDialog(2);

               isNewErrorHtml(item.uri);
            }
         });
      }
   }

   /**
    * SEQUENTIAL and unknown modes set the shuffle drawable with the inactive iconColor. SHUFFLE
    * only switches the tint to accentColor and keeps the current drawable.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode mode) {
      final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (button != null) {
         switch (mode) {
            case SEQUENTIAL: {
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            case SHUFFLE: {
               button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            default: {
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
               break;
            }
         }
      }
   }

   /**
    * A null uri never counts as new. Otherwise it is new when it differs from lastFailedUrl.
    */
   private boolean isNewErrorHtml(String uri) {
      return uri != null && !uri.equals(lastFailedUrl);
   }

   /**
    * Applies the mode to this list and to the service's list. A service list with the same order
    * as this list is not shuffled again. The mode name is committed under PLAYLIST_MODE, and a
    * non-empty message is shown as a toast.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
      if (playlist != null) {
         playlist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }
      Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
      if (serviceList != null) {
         serviceList.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceList.hasSameOrder(playlist))) {
            serviceList.shuffle();
         }
      }
      updateShuffleIcon(shuffleMode);
      SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app757573.AudioActivity", MODE_PRIVATE);
      if (prefs != null) {
         final SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            // commit writes synchronously, so getShuffleMode reads the new value straight after.
            editor.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * OFF and unknown modes use the plain repeat icon with iconColor. ONE_TRACK uses the repeat-one
    * icon and ALL_TRACKS the plain icon, both tinted with accentColor.
    */
   private void updateRepeatIcon(Playlist.RepeatMode mode) {
      final ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
      if (view != null) {
         switch (mode) {
            case OFF: {
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            case ONE_TRACK: {
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            case ALL_TRACKS: {
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
               view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            default: {
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
               break;
            }
         }
      }
   }

   /**
    * The service is updated before the local list. The icon and the REPEAT_MODE preference follow,
    * so the next getRepeatMode returns this mode. A non-empty message is also shown as a toast.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.repeatMode = mode;
      }
      updateRepeatIcon(mode);

      // Update prefs
      SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app757573.AudioActivity", MODE_PRIVATE);
      if (prefs != null) {
         final SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * Simple confirm dialog. OK and Cancel share listener, which must tell them apart by the button
    * value. Back or touching outside calls cancelListener instead.
    */
   private void showConfirmDialog(String message,
                                  DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {

      AlertDialog.Builder builder = new AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, listener)
         .setNegativeButton(android.R.string.cancel, listener)
         .setOnCancelListener(cancelListener);
      builder.create().show();
   }

   /**
    * Shows exactly one of play and pause. Playing counts only for this playlist: true while the
    * service plays another list still shows play. Buttons missing from the layout are looked up
    * again each time.
    */
   private void updatePlayButtons(boolean playing) {
      boolean isPlaying = playing && isPlayingThisPlaylist();

      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (isPlaying) {
            playButton.setVisibility(View.GONE);
         }
         else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (isPlaying) {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   private void showToast(String text) {
      // Null or empty text shows nothing and does not create the toast.
      if (text != null && text.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(text);
            toast.show();
         }
      }
   }

   /**
    * Checks in order that external storage is mounted, that a playlist exists, that the row is
    * valid and not a live stream, and that a ringtone is allowed by isPhoneUnavailable. Then it
    * sends the item, folder and type to SetRingtoneService. Each failure shows its own toast. Only
    * the three RingtoneManager types used here are valid for getSoundTypeName.
    */
   private void setAsSound(int position, int type) {
      String state = Environment.getExternalStorageState();
      if (!Environment.MEDIA_MOUNTED.equals(state)) {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
      }
      else if (playlist != null) {
         AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
         if (item != null) {
            if (item.source.isLiveStream()) {
               Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            }
            else if (!isPhoneUnavailable() && type == RingtoneManager.TYPE_RINGTONE) {
               Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else {
               Intent msg = new Intent(this, SetRingtoneService.class);
               msg.putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.AUDIO_ITEM", item);
               msg.putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               msg.putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_TYPE", type);
               startService(msg);
            }
         }
         else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         }
      }
      else {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
   }

   @Override
   protected void onToolbarSwatchReady(int base, int headline) {
      // -1 for base keeps the current bottom bar background. The headline colour, -1 meaning none,
      // is passed on to applyToolbarColor.
      if (base != -1) {
         toolbarColor = base;

         final LinearLayout bottomToolbar = (LinearLayout) findViewById(R.id.music_controls);
         if (bottomToolbar != null) {
            bottomToolbar.setBackgroundColor(toolbarColor);
         }
      }
      applyToolbarColor(headline);
   }

   /**
    * headline -1 takes the accent from the contrast colour of the toolbar theme's primary colour.
    * Any other value is used as is. iconColor is an inactive shade of that accent when a theme
    * exists, otherwise the accent itself. Both tint the controls at once. With no theme and
    * headline -1, accentColor keeps its previous value.
    */
   private void applyToolbarColor(int headline) {
      if (headline == -1) {
         int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
         if (theme != 0) {
            accentColor = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, theme));
         }
      } else {
         accentColor = headline;
      }
      iconColor = accentColor;
      int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (theme != 0) {
         iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getPrimaryColor(this, theme), accentColor);
      }

      // Apply to buttons
      ImageView view = (ImageView) findViewById(R.id.play);
      if (view != null) {
         view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      view = (ImageView) findViewById(R.id.pause);
      if (view != null) {
         view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      final TextView title = (TextView) findViewById(R.id.track_title);
      if (title != null) {
         title.setTextColor(accentColor);
      }
      final TextView time = (TextView) findViewById(R.id.time_current);
      if (time != null) {
         time.setTextColor(accentColor);
      }
      view = (ImageView) findViewById(R.id.prev);
      if (view != null) {
         view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      view = (ImageView) findViewById(R.id.next);
      if (view != null) {
         view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      view = (ImageView) findViewById(R.id.indicator_shuffle);
      if (view != null) {
         view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
      }
      view = (ImageView) findViewById(R.id.indicator_repeat);
      if (view != null) {
         view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
      }
      final TextView endTime = (TextView) findViewById(R.id.time_total);
      if (endTime != null) {
         endTime.setTextColor(accentColor);
      }
   }

   private void setTotalTimeText(String text) {
      if (totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(text);
      }
   }

   /**
    * Moves the cursor to position, gives the list to the service without autoplay, and sends play
    * with TRACK_INDEX. Nothing is sent when the adapter has no item there or the service is
    * missing, though the cursor has already moved. If the service is not bound yet, the same
    * intent is used to bind it.
    */
   private void playTrack(int position) {
      if (playlist != null) {
         playlist.setCurrentIndex(position);
      }

      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem item = adapter != null ? adapter.getItem(position) : null;

      if (item != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.startPosition = 0;
         audioService.setAutoPlay(false);

         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.mivorio.dev662530.app757573.extra.TRACK_INDEX", position);
         startService(intent);
         // Dropping the cached title view makes the following updateSeekBar reload the title from
         // the service.
         titleView = null;
         if (!serviceBound) {
            bindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
         }
         else {
            updateSeekBar();
         }
      }
   }

   private void setCurrentTimeText(String text) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(text);
      }
   }

   private static String getAnalyticsEventName() {
      // Always yields "audio_event".
      return "Audio".toLowerCase() + "_event";
   }

   private String getSoundTypeName(int type) {
      final String name;
      switch (type) {
         case RingtoneManager.TYPE_RINGTONE:     name = getString(R.string.ringtone); break;
         case RingtoneManager.TYPE_NOTIFICATION: name = getString(R.string.notification_sound); break;
         case RingtoneManager.TYPE_ALARM:        name = getString(R.string.alarm_sound); break;
         // Any other type throws, so callers must pass one of the three RingtoneManager constants.
         default: throw new IllegalArgumentException("Invalid type: " + type);
      }
      return name;
   }

   private void setTitleText(String text) {
      // statusText is stored even when the view is missing, so saved state and the Stopped check
      // see the latest title.
      statusText = text;
      if (titleView == null) {
         titleView = (TextView) findViewById(R.id.track_title);
      }
      if (titleView != null) {
         titleView.setText(text);
      }
   }

   /**
    * Expansion runs in Audio276290_PlaylistManager. The playlist is handed over through its static
    * setCurrentPlaylist before the service is started. The resource ids say what to expand, and the
    * result is saved to the same file loadPlaylist reads.
    */
   private void expandPlaylist() {
      Intent msg = new Intent("com.mivorio.dev662530.app757573.Audio276290.PlaylistManager.action.EXPAND",
         null, getApplicationContext(), Audio276290_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.id = "Audio276290/playlist_757573_662530_276290";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.ownerClassName = getClass().getName();

      // This expander gets only the id, source, modes and owner, with no tracks. The track arrays
      // travel as resource ids in the intent, unlike the direct build in onCreate.
      Audio276290_PlaylistManager.setCurrentPlaylist(expander.build());

      msg.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILES_RES_ID",
         R.array.Audio276290_track_files);
      msg.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TITLES_RES_ID",
         R.array.Audio276290_track_titles);
      msg.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
         R.array.Audio276290_track_descriptions);
      msg.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TRACK_TYPES_RES_ID",
         R.array.Audio276290_track_types);
      msg.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", "Audio276290_playlist.json");
      msg.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(msg);
      startRefreshAnimation();
   }

   /**
    * Creates the PlaylistAdapter once and afterwards only swaps its playlist. It then scrolls to
    * the row saved by savePreferences, default 0. A pending autoplay plays track 0 only when the
    * service is stopped, or paused on another list. The flag waits until both a playlist and the
    * service exist.
    */
   private void refreshAdapter() {
      if (recyclerView != null) {
         if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                this, this, this, playlist, R.layout.audio_list_row_audio276290));
         } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
               adapter.setPlaylist(playlist);
            }
         }

         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
               layoutManager.scrollToPosition(listIndex);
            }
         }

         if (pendingAutoPlay) {
            if (playlist != null && audioService != null) {
               boolean sameAudioSource = playlist.isSameAs(audioService.getPlaylist());
               if (audioService.isStopped() || (audioService.isPaused() && !sameAudioSource)) {
                  playTrack(0);
               }
               pendingAutoPlay = false;
            }
         }
      }
   }

   /**
    * The stored preference wins, and OFF is used when the key is missing. A stored name that is
    * not a RepeatMode constant makes valueOf throw. The playlist, service and OFF fallbacks apply
    * only when no preferences object is returned.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode mode = null;
      SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app757573.AudioActivity", MODE_PRIVATE);
      if (prefs != null) {
         String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
         mode = Playlist.RepeatMode.valueOf(name);
      }
      if (mode == null) {
         if (playlist != null) {
            mode = playlist.repeatMode;
         }
         else if (audioService != null) {
            mode = audioService.getRepeatMode();
         }
         else {
            mode = Playlist.RepeatMode.OFF;
         }
      }
      return mode;
   }

   /**
    * Same lookup for the shuffle mode under PLAYLIST_MODE, defaulting to SEQUENTIAL.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode mode = null;
      SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app757573.AudioActivity", MODE_PRIVATE);
      if (prefs != null) {
         String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
         mode = Playlist.ShuffleMode.valueOf(name);
      }
      if (mode == null) {
         if (playlist != null) {
            mode = playlist.shuffleMode;
         }
         else if (audioService != null) {
            mode = audioService.getShuffleMode();
         }
         else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return mode;
   }

   private void savePreferences() {
      if (layoutManager != null) {
         // NO_POSITION, for example an empty list or no fully visible row, is stored as 0. The
         // playback state and current index, which may be -1, are stored only when a playlist
         // exists.
         int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (firstVisibleItem == RecyclerView.NO_POSITION) {
            firstVisibleItem = 0;
         }
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", firstVisibleItem);
               if (playlist != null) {
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * The playlist is handed over through the manager's static setter before the service starts,
    * because the SAVE intent carries only the file name.
    */
   private void savePlaylistFile() {
      Intent intent = new Intent("com.mivorio.dev662530.app757573.Audio276290.PlaylistManager.action.SAVE", null,
         this, Audio276290_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", "Audio276290_playlist.json");
      Audio276290_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   private boolean canWriteSettings() {
      boolean allow;
      // Below Android M no runtime write-settings grant exists, so it always counts as allowed.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         allow = Settings.System.canWrite(this);
      }
      else {
         allow = true;
      }
      return allow;
   }

   /**
    * False only when a TelephonyManager is available and reports PHONE_TYPE_NONE. A missing
    * manager counts as true.
    */
   private boolean isPhoneUnavailable() {
     TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
     return !(manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
   }

   /**
    * Without the menu item the request is remembered in startProgressWhenReady, and
    * onCreateOptionsMenu starts the spinner later.
    */
   private void startRefreshAnimation() {
      if (refreshItem != null) {
         // Start the waiting spinner in the action bar
         MenuItemCompat.expandActionView(refreshItem);
         startProgressWhenReady = false;
      }
      else {
         startProgressWhenReady = true;
      }
   }

   /**
    * Also clears any deferred request, so a menu created afterwards does not start the spinner.
    */
   private void stopRefreshAnimation() {
      if (refreshItem != null) {
         MenuItemCompat.collapseActionView(refreshItem);
      }
      startProgressWhenReady = false;
   }
}
