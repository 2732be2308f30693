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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the rows; refreshList passes this three times to PlaylistAdapter.
 */
public class Audio276253 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

  /**
   * Shared by every instance of the class; isParentReachable is its only user here.
   */
  private static MivorioActivity.ParentLookup parentLookup;
  static {
    parentLookup = new MivorioActivity.ParentLookup ();
  }

  /**
   * Request code for the system write-settings screen opened by requestSettingsPermission and
   * matched in onActivityResult.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * Each group id names a context-menu action, and the menu item id holds the row position. The
   * first three also serve as permission request codes: checkWritePermission passes them to
   * requestPermissions, and onRequestPermissionsResult switches on them to choose the sound type.
   */
  private static final int CONTEXT_MENU_GROUP_PLAY_RINGTONE_ID = 1;
  private static final int CONTEXT_MENU_GROUP_PLAY_NOTIFICATION_ID = 2;
  private static final int CONTEXT_MENU_GROUP_PLAY_ALARM_ID = 3;
  private static final int CONTEXT_MENU_GROUP_SHARE = 4;
  private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
  /**
   * The cache, playback and delete groups are handled in onContextItemSelected, where they act on
   * the row's URI through AudioCacheService or the audio service.
   */
  private static final int CONTEXT_MENU_GROUP_CACHE_AND_PLAY_TRACK_ID = 11;
  private static final int CONTEXT_MENU_GROUP_CACHE_TRACK_ID = 12;
  private static final int CONTEXT_MENU_GROUP_UNCACHE_TRACK_ID = 13;
  private static final int CONTEXT_MENU_GROUP_RESUME_PLAY_TRACK_ID = 14;
  private static final int CONTEXT_MENU_GROUP_RESTART_PLAY_TRACK_ID = 15;
  private static final int CONTEXT_MENU_GROUP_PAUSE_TRACK_ID = 16;
  private static final int CONTEXT_MENU_GROUP_STOP_TRACK_ID = 17;
  private static final int CONTEXT_MENU_GROUP_REWIND_TRACK_ID = 18;
  private static final int CONTEXT_MENU_GROUP_DELETE_ID = 19;

  /**
   * savePosition writes the list index, player state and current track into the activity's own
   * preferences. The playlist and repeat modes go into the SHARED_PREF_NAME file. Every other key
   * belongs to the saved-instance Bundle written in onSaveInstanceState and read back in onCreate.
   */
  private static final String KEY_LIST_INDEX = "listIndex";
  private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
  private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String KEY_PLAYER_STATE = "playerState";
  private static final String KEY_CURRENT_TRACK = "currentTrack";
  private static final String KEY_SHOW_REFRESH_ACTION_ITEM = "StartProgressWhenActionReady";
  private static final String KEY_REFRESH_ACTION_ITEM_NEEDED = "NeedRefreshAction";
  private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
  private static final String KEY_STATUS_TEXT = "StatusText";
  private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

  /**
   * FILE_PLAYLIST is the file name handed to the playlist manager for load, save and expand.
   * FILE_CACHE is passed to the cache service when it connects.
   */
  private static final String FILE_PLAYLIST = "Audio276253_playlist.json";
  private static final String FILE_CACHE = "Audio276253_cache.dat";
  private static final String SHARED_PREF_NAME = "com.mivorio.dev662530.app757573.AudioActivity";

  /**
   * Ids for the showDialog/onCreateDialog/onPrepareDialog pair: the track-info dialog and the
   * progress dialog shown while its data is fetched.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  private static boolean initialized = true;
  /**
   * The item whose info is being fetched. The track-info menu action sets it, onPrepareDialog
   * reads it to start a task, and showTrackInfo, a cancel or an asset open failure clears it. It
   * is saved in instance state, and a restored value makes onCreate load the playlist with a zero
   * age.
   */
  AudioItem pendingItem;
  private View trackInfoView;
  /**
   * Content for the track-info dialog. showTrackInfo fills it, onCreate restores it, and
   * onPrepareDialog shows it; a null or empty field hides that section.
   */
  boolean showingTrackInfo;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoDescription;
  String trackInfoTitle;
  String trackInfoYear;
  String trackInfoShoutcast;
  /**
   * Vertical scroll offset of the dialog's description. onSaveInstanceState reads it from the view
   * and onPrepareDialog scrolls back to it.
   */
  int trackInfoScrollY;
  /**
   * The running metadata task; cancelling the progress dialog or destroying the activity cancels
   * it.
   */
  TrackInfoTask loadTask;
  /**
   * hasNewMetadata compares stream URLs against this value; a live stream whose URL equals it
   * skips fetching. It is carried across recreation through the Bundle.
   */
  volatile String lastFailedUrl;
  /**
   * True when the track resources need expansion by the playlist manager. It chooses between
   * loadPlaylist and a direct build in onCreate, and whether onStop saves and onRestart reloads.
   */
  private boolean playlistExpandable;
  /**
   * When set, the next refreshList or service connection that finds both a playlist and the
   * service starts track 0 and clears the flag. onCreate resets it to false.
   */
  private boolean pendingRefresh;
  /**
   * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
   */
  private boolean retainingConfig;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private Playlist playlist;

  /**
   * Polls the service once a second while it plays and moves the seek bar and current-time text.
   * It reposts itself only while isPlaying is true, so polling ends once playback stops. A
   * position of -1 shows as 0:00.
   */
  private Runnable progressUpdater = new Runnable () {
    @Override
    public void run () {
      if (audioService != null) {

        if (seekBar != null) {
          int progress = audioService.getPosition ();
          if (progress != -1) {
            seekBar.setProgress (progress);
            setCurrentTime (TimeFormatter.format (progress));
          } else {
            seekBar.setProgress (progress);
            setCurrentTime ("0:00");
          }

          if (audioService.isPlaying ()) {
            seekBar.postDelayed (progressUpdater, 1000);
          }
        }
      }
    }
  };
  /**
   * The refresh action item. It stays null until the options menu is built, or when needRefresh is
   * false and the item is removed.
   */
  private MenuItem refreshItem;
  /**
   * Remembers that showRefresh ran before the menu existed, so onCreateOptionsMenu can expand the
   * refresh item later.
   */
  private boolean startProgress;
  /**
   * Keeps the refresh item in the options menu; it is true when the playlist is expandable.
   */
  private boolean needRefresh;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Last text given to setTrackTitle, kept even when the view is missing. It is saved across
   * recreation and compared with the no_track string to decide whether a stopped player should
   * blank the title.
   */
  private String statusText;
  int defaultColor = -1;
  private AudioService audioService;
  private AudioCacheService cacheService;
  private boolean cacheBound;
  private AudioServiceReceiver serviceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private CacheSession cacheSession;
  private CacheSyncTask cacheSyncTask;
  /**
   * The context-menu group and row position waiting on a permission grant or the settings screen;
   * -1 means nothing is pending. Each outcome path resets both to -1.
   */
  private int pendingPermissionType = -1;
  private int pendingPermissionCode = -1;
  /**
   * Read from PodcastPreferences in onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Tints for active and inactive controls, kept until applyToolbarColors replaces them from the
   * theme or the toolbar swatch.
   */
  private int accentColor = 0xDFFFFFFF;
  private int iconColor = 0xDFFFFFFF;
  /**
   * serviceBinding becomes true when bindService is called and serviceBound when the connection
   * arrives. onStart binds only when both are false, and onStop unbinds when either is true.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = false;
  private boolean shareInMenu = false;
  private int toolbarColor;
  /**
   * Flips on each blinker tick, so the time text alternates between visible and invisible.
   */
  private boolean blinkVisible = false;
  /**
   * Created while the activity is constructed, so posted runnables run on that thread's looper.
   * showTrackInfo and onPrepareDialog use it to show and remove dialogs.
   */
  private final Handler handler = new Handler ();
  /**
   * Display rotation captured in onCreate.
   */
  private int rotation = -1;

  private ServiceConnection playerConnection = new ServiceConnection () {
    @Override
    public void onServiceConnected (ComponentName className, IBinder service) {
      // The binder carries a reference to the service object. After this call, the activity calls
      // the service's methods directly as well as sending it intents.
      ServiceBinder binder = (ServiceBinder)service;
      audioService = (AudioService)binder.serviceReference.get ();
      serviceBound = true;

      // Refreshes the seek bar, title and play/pause buttons as soon as the service is known.
      updateSeekBar ();

      // A service that is already paused on this list makes the time display blink straight
      // away, without waiting for the next state broadcast.
      if (isPlayingPlaylist () && audioService.getPlaybackState () == AudioService.PlaybackState.Paused) {
        if (blinker != null) {
          blinker.start ();
        }
      }

      // Reconciles playlists. If the service already holds a non-empty list that is the same as
      // this one, the activity adopts the service's instance so both share the current index and
      // state. If the service holds nothing, it gets this list. If it holds a different non-empty
      // list, it is left alone. In the first two cases, autoplay is turned off and the start
      // position reset.
      if (playlist != null && audioService != null) {

        Playlist servicePlaylist = audioService.getPlaylist ();
        if ((servicePlaylist != null) && (servicePlaylist.size () != 0)) {
          if (playlist.isSameAs (servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setAutoPlay (false);

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter ();
            if (adapter != null) {
              adapter.setPlaylist (playlist);
            }
          }
        } else {
          audioService.setPlaylist (playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay (false);
        }

        // Finishes a deferred refresh that refreshList could not complete while the service was
        // still unbound.
        if (pendingRefresh) {
          playTrack (0);
          pendingRefresh = false;
        }
      }

      // Both indicators read their modes from preferences, so they match what setShuffleMode and
      // setRepeatMode last stored.
      updateShuffleIndicator (getShuffleMode ());
      updateRepeatIndicator (getRepeatMode ());
    }

    @Override
    public void onServiceDisconnected (ComponentName className) {
      // Only the flag is cleared; audioService keeps its reference until onDestroy nulls it.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection () {
    @Override
    public void onServiceConnected (ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      // On connect, the cache service is asked to save its state under FILE_CACHE.
      cacheService = (AudioCacheService)binder.serviceReference.get ();
      cacheBound = true;

      cacheService.requestSave (FILE_CACHE);
    }

    @Override
    public void onServiceDisconnected (ComponentName className) {
      cacheBound = false;
      // cacheSession is dropped along with the connection.
      cacheSession = null;
    }
  };

  // Blinks the current time while playback is paused
  private BlinkTimer blinker = new BlinkTimer (new Runnable () {
    @Override
    public void run () {
      // Each tick sets visibility from blinkVisible and then flips it; BlinkTimer sets the tick
      // rate.
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility (View.VISIBLE);
        } else {
          currentTimeView.setVisibility (View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Returns the event name "audio_event".
   */
  private static String getEventName () {
    return "Audio".toLowerCase () + "_event";
  }

  /**
   * Maps one of the three RingtoneManager types to a label for toasts. Any other value throws
   * IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
   */
  private String getTypeName (int type) {
    String typeName;

    switch (type) {
      case RingtoneManager.TYPE_RINGTONE : {
        typeName = getString (R.string.ringtone);
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION : {
        typeName = getString (R.string.notification_sound);
        break;
      }
      case RingtoneManager.TYPE_ALARM : {
        typeName = getString (R.string.alarm_sound);
        break;
      }
      default : {
        throw new IllegalArgumentException ("Invalid type: " + type);
      }
    }

    return (typeName);
  }

  /**
   * Checks, in order: external storage is mounted, a playlist exists, the position is valid, the
   * item is not a live stream, and, for the ringtone type only, the device has telephony. It then
   * starts SetRingtoneService with the item, the playlist folder and the type. Each failed check
   * shows a long toast and sends nothing.
   */
  private void setRingtone (int position, int type) {
    String state = Environment.getExternalStorageState ();
    if (Environment.MEDIA_MOUNTED.equals (state)) {

      if (playlist != null) {
        AudioItem item = null;

        // An out-of-range position leaves item null, which leads to the
        // could-not-get-selected-item toast below.
        if (playlist.isValidIndex (position)) {
          item = playlist.getItem (position);
        }

        if (item != null) {
          if (item.source.isLiveStream ()) {
            Toast
              .makeText
                (this,
                 getString (R.string.unable_to_set_live_stream,
                            getTypeName (type)),
                 Toast.LENGTH_LONG)
              .show ();
          }
          else if (!hasTelephony () && type == RingtoneManager.TYPE_RINGTONE) { // Wifi can't set a ringtone
            Toast
              .makeText
                (this,
                 R.string.unable_to_set_ringtone_on_wifi,
                 Toast.LENGTH_LONG)
              .show ();
          }
          else {
            // The item goes in as a Parcelable extra, with the playlist folder, so the service can
            // find the audio file.
            Intent intent = new Intent (this, SetRingtoneService.class);
            intent.putExtra ("com.mivorio.dev662530.app757573.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra ("com.mivorio.dev662530.app757573.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra ("com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_TYPE", type);

            startService (intent);
          }
        } else {
          Toast
            .makeText
              (this,
               R.string.error_could_not_get_selected_item,
               Toast.LENGTH_LONG)
            .show ();
        }
      } else {
        Toast
          .makeText
            (this,
             R.string.error_no_playlist,
             Toast.LENGTH_LONG)
          .show ();
      }
    } else {
      Toast
        .makeText
          (this,
           getString (R.string.unable_to_set_no_external_storage,
                      getTypeName (type)),
           Toast.LENGTH_LONG)
        .show ();
    }
  }

  /**
   * True only for a non-null URL that differs from lastFailedUrl. For example, with lastFailedUrl
   * null, any non-null URL gives true, and a null URL gives false.
   */
  private boolean hasNewMetadata (String url) {
    boolean newMetadata;

    if (url != null && false == url.equals (lastFailedUrl)) {
      newMetadata = true;
    } else {
      newMetadata = false;
    }

    return (newMetadata);
  }

  /**
   * True only when both the service and the playlist exist and isSameAs matches them. This gates
   * the broadcast handling, seek-bar enabling, the play/pause state and whether prev/next go to
   * the service.
   */
  private boolean isPlayingPlaylist () {
    boolean playing = false;

    if (audioService != null &&
        playlist != null) {

      if (playlist.isSameAs (audioService.getPlaylist ())) {
        playing = true;
      }
    }

    return (playing);
  }

  /**
   * Stores the first fully visible row, or 0 when none is fully visible (-1), plus the playlist's
   * playback state and current index. commit writes synchronously. onPause and the refresh action
   * call it, and refreshList scrolls back to the stored index.
   */
  private void savePosition () {

    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition ();
      if (index == -1) {
        index = 0;
      }

      SharedPreferences prefs = getPreferences (MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor prefsEditor = prefs.edit ();
        if (prefsEditor != null) {
          prefsEditor.putInt (KEY_LIST_INDEX, index);

          if (playlist != null) {
            prefsEditor.putString (KEY_PLAYER_STATE, playlist.playbackState.name ());
            prefsEditor.putInt (KEY_CURRENT_TRACK, playlist.getCurrentIndex ());
          }

          prefsEditor.commit ();
        }
      }
    }
  }

  /**
   * Defaults to true when no TelephonyManager is available. It returns false only for
   * PHONE_TYPE_NONE, which hides the ringtone menu entry and rejects the ringtone type in
   * setRingtone.
   */
  private boolean hasTelephony () {
    TelephonyManager telephonyManager =
      (TelephonyManager)getSystemService (TELEPHONY_SERVICE);
    boolean ok = true; // Have a good default
    if (telephonyManager != null) {
      if (telephonyManager.getPhoneType () == TelephonyManager.PHONE_TYPE_NONE) {
        ok = false;
      }
    }

    return (ok);
  }

  /**
   * OFF uses the plain repeat icon in the inactive tint, ONE_TRACK uses the repeat-one icon in the
   * accent tint, and ALL_TRACKS uses the plain icon in the accent tint. Any other value falls back
   * to the OFF look.
   */
  private void updateRepeatIndicator (Playlist.RepeatMode value) {

    ImageView repeat = (ImageView)findViewById (R.id.indicator_repeat);
    if (repeat != null) {
      switch (value) {
        case OFF : {
          repeat.setImageDrawable (getResources ().getDrawable (R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter (iconColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ONE_TRACK : {
          repeat.setImageDrawable (getResources ().getDrawable (R.drawable.ic_repeat_one_black_24dp));
          repeat.setColorFilter (accentColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ALL_TRACKS : {
          repeat.setImageDrawable (getResources ().getDrawable (R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter (ThemeUtils.getAttrColor (this, R.attr.colorPrimary));
          repeat.setColorFilter (accentColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default : {
          repeat.setImageDrawable (getResources ().getDrawable (R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter (iconColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * From API 23 on, changing system sounds needs Settings.System.canWrite. Earlier releases grant
   * it at install, so this returns true there.
   */
  private boolean canWriteSettings () {
    boolean canWrite = false;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (Settings.System.canWrite (this)) {
        canWrite = true;
      }
    } else {
      canWrite = true;
    }

    return (canWrite);
  }

  /**
   * Records the request as pending, then checks the storage permission. If it is missing, the
   * method either explains first or asks at once, using the group id as the request code, and
   * onRequestPermissionsResult continues with the stored position. If it is already granted, the
   * sound is set here and the pending pair is cleared.
   */
  private void checkWritePermission (int permission, int position) {
    pendingPermissionType = permission;
    pendingPermissionCode = position;

    final int writePermission =
      android.support.v4.content.ContextCompat.checkSelfPermission (this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (writePermission != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale (this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // The explanation dialog. OK requests the permission with the stored type as request code;
        // Cancel, any other button or dismissing clears the pending pair so no later result acts
        // on it.
        showConfirmDialog (getString (R.string.file_save_permission_request),
          new DialogInterface.OnClickListener () {
            public void onClick (DialogInterface dialog, int button) {
              switch (button) {
                case DialogInterface.BUTTON_POSITIVE : {
                  ActivityCompat.requestPermissions (Audio276253.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingPermissionType);
                  break;
                }
                case DialogInterface.BUTTON_NEGATIVE : {
                  pendingPermissionType = -1;
                  pendingPermissionCode = -1;
                  break;
                }
                default : {
                  pendingPermissionType = -1;
                  pendingPermissionCode = -1;
                  break;
                }
              }
            }
          },
          new DialogInterface.OnCancelListener () {
            public void onCancel (DialogInterface dialog) {
              pendingPermissionType = -1;
              pendingPermissionCode = -1;
            }
          });
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions (this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          permission);
      }
    } else {
      // Only the three sound groups do anything here; any other value just clears the pending
      // pair.
      switch (permission) {
        case CONTEXT_MENU_GROUP_PLAY_RINGTONE_ID : {
          setRingtone (position, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case CONTEXT_MENU_GROUP_PLAY_NOTIFICATION_ID : {
          setRingtone (position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case CONTEXT_MENU_GROUP_PLAY_ALARM_ID : {
          setRingtone (position, RingtoneManager.TYPE_ALARM);
          break;
        }
      }

      pendingPermissionType = -1;
      pendingPermissionCode = -1;
    }
  }

  /**
   * Opens the system write-settings page for this package through startActivityForResult. The
   * pending pair must stay set across that screen, because onActivityResult re-checks
   * canWriteSettings and then continues into checkWritePermission with it.
   */
  private void requestSettingsPermission (int permission, int position) {
    pendingPermissionType = permission;
    pendingPermissionCode = position;

    showConfirmDialog (getString (R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener () {
        public void onClick (DialogInterface dialog, int button) {
          switch (button) {
            case DialogInterface.BUTTON_POSITIVE : {
              Intent changeSettings = new Intent (Settings.ACTION_MANAGE_WRITE_SETTINGS);
              changeSettings.setData (Uri.parse ("package:com.mivorio.dev662530.app757573"));
              startActivityForResult (changeSettings, REQUEST_WRITE_SETTINGS);

              break;
            }
            case DialogInterface.BUTTON_NEGATIVE : {
              pendingPermissionType = -1;
              pendingPermissionCode = -1;
              break;
            }
            default : {
              pendingPermissionType = -1;
              pendingPermissionCode = -1;
              break;
            }
          }
        }
      },
      new DialogInterface.OnCancelListener () {
        public void onCancel (DialogInterface dialog) {
          pendingPermissionType = -1;
          pendingPermissionCode = -1;
        }
      });
  }

  /**
   * One listener serves both buttons and tells them apart by the button value. The cancel listener
   * covers back-press or outside-touch dismissal.
   */
  private void showConfirmDialog (String message,
    DialogInterface.OnClickListener buttonListener,
    DialogInterface.OnCancelListener cancelListener) {

    new android.support.v7.app.AlertDialog.Builder (this)
      .setMessage (message)
      .setPositiveButton (android.R.string.ok, buttonListener)
      .setNegativeButton (android.R.string.cancel, buttonListener)
      .setOnCancelListener (cancelListener)
      .create ()
      .show ();
  }

  /**
   * The pause button shows only when the caller reports playing and the service is playing this
   * activity's list; otherwise the play button shows. Both views are looked up on first need and
   * cached.
   */
  private void updatePlayPauseButtons (boolean playing) {
    boolean final_playing = playing && isPlayingPlaylist ();

    if (playButton == null) {
      playButton = (ImageButton)findViewById (R.id.play);
    }

    if (playButton != null) {
      if (final_playing) {
        playButton.setVisibility (View.GONE);
      } else {
        playButton.setVisibility (View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById (R.id.pause);
    }

    if (pauseButton != null) {
      if (final_playing) {
        pauseButton.setVisibility (View.VISIBLE);
      } else {
        pauseButton.setVisibility (View.GONE);
      }
    }
  }

  /**
   * The playlist goes over through a static setter on the manager class, so it must be set before
   * the SAVE intent is started; the manager reads it there rather than from the intent.
   */
  private void savePlaylist () {
    Intent plIntent =
      new Intent ("com.mivorio.dev662530.app757573.Audio276253.PlaylistManager.action.SAVE",
        null, this, Audio276253_PlaylistManager.class);

    plIntent.putExtra ("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", FILE_PLAYLIST);

    Audio276253_PlaylistManager.setPlaylist (playlist);

    startService (plIntent);
  }

  /**
   * Reuses a single Toast, so quick toggles replace the visible text instead of queueing new
   * toasts. Null or empty messages are ignored.
   */
  private void showToast (String message) {
    if (message != null && message.length () > 0) {
      if (toast == null) {
        toast = Toast.makeText (this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null) {
        toast.setText (message);
        toast.show ();
      }
    }
  }

  /**
   * Sets the mode on this list, and reshuffles it for SHUFFLE. It then sets the mode on the
   * service's list and reshuffles that one only if its order differs from this list's, or if this
   * list is absent, so a list that already matches is not shuffled twice. Finally it updates the
   * indicator, stores the mode name and shows the optional message.
   */
  private void setShuffleMode (Playlist.ShuffleMode mode, String infoMessage) {
    if (playlist != null) {
      playlist.shuffleMode = mode;

      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle ();
      }
    }

    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist ();
    }

    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;

      if (mode == Playlist.ShuffleMode.SHUFFLE) {

        boolean doShuffle = false;
        if (playlist != null) {
          if (servicePlaylist.hasSameOrder (playlist) == false) {
            doShuffle = true;
          }
        } else {
          doShuffle = true;
        }

        if (doShuffle) {
          servicePlaylist.shuffle ();
        }
      }
    }

    updateShuffleIndicator (mode);

    SharedPreferences prefs = getSharedPreferences (SHARED_PREF_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit ();
      if (prefsEditor != null) {
        String modeName = mode.name ();
        prefsEditor.putString (KEY_PLAYLIST_MODE, modeName);
        prefsEditor.commit ();
      }
    }

    // Notify the user
    if (infoMessage != null && infoMessage.length () > 0) {
      showToast (infoMessage);
    }
  }

  /**
   * SHUFFLE only changes the tint and keeps the current drawable. SEQUENTIAL and the default
   * restore the shuffle icon in the inactive tint.
   */
  private void updateShuffleIndicator (Playlist.ShuffleMode value) {

    ImageButton shuffle = (ImageButton)findViewById (R.id.indicator_shuffle);
    if (shuffle != null) {
      switch (value) {
        case SEQUENTIAL : {
          shuffle.setImageDrawable (getResources ().getDrawable (R.drawable.ic_shuffle_black_24dp));
          shuffle.setColorFilter (iconColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case SHUFFLE : {
          shuffle.setColorFilter (accentColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default : {
          shuffle.setImageDrawable (getResources ().getDrawable (R.drawable.ic_shuffle_black_24dp));
          shuffle.setColorFilter (iconColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * Reads the stored mode name, defaulting to SEQUENTIAL. valueOf throws IllegalArgumentException
   * for a stored name that is not a ShuffleMode constant. The fallbacks to the playlist, then the
   * service, then SEQUENTIAL are reached only when no preferences object is returned.
   */
  private Playlist.ShuffleMode getShuffleMode () {
    Playlist.ShuffleMode mode = null;

    SharedPreferences prefs = getSharedPreferences (SHARED_PREF_NAME, MODE_PRIVATE);
    if (prefs != null) {
      String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name ();
      String storedValue = prefs.getString (KEY_PLAYLIST_MODE, defaultValue);
      mode = Playlist.ShuffleMode.valueOf (storedValue);
    }

    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode ();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return (mode);
  }

  /**
   * Applies the mode to the service and to this list, then updates the indicator, stores the mode
   * name, and shows the message when one is given.
   */
  private void setRepeatMode (Playlist.RepeatMode mode, String infoMessage) {
    if (audioService != null) {
      audioService.setRepeatMode (mode);
    }

    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    updateRepeatIndicator (mode);

    SharedPreferences prefs = getSharedPreferences (SHARED_PREF_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit ();
      if (prefsEditor != null) {
        String modeName = mode.name ();
        prefsEditor.putString (KEY_REPEAT_MODE, modeName);
        prefsEditor.commit ();
      }
    }

    if (infoMessage != null && infoMessage.length () > 0) {
      showToast (infoMessage);
    }
  }

  /**
   * Same scheme as getShuffleMode: a stored name defaulting to OFF, and object fallbacks only
   * without preferences.
   */
  private Playlist.RepeatMode getRepeatMode () {
    Playlist.RepeatMode mode = null;

    SharedPreferences prefs = getSharedPreferences (SHARED_PREF_NAME, MODE_PRIVATE);
    if (prefs != null) {
      String defaultValue = Playlist.RepeatMode.OFF.name ();
      String storedValue = prefs.getString (KEY_REPEAT_MODE, defaultValue);
      mode = Playlist.RepeatMode.valueOf (storedValue);
    }

    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode ();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }

    return (mode);
  }

  /**
   * Builds the share text from the title, optional artist, album and year, and, for remote items,
   * the URI. For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)". With no
   * title, the URI alone is used. A null item gives an empty name. A non-empty result is wrapped
   * in the listening_to string; an empty one stays empty.
   */
  private String buildListeningText (AudioItem item) {
    String listeningText;

    if (item != null) {
      String title = item.title;

      if (title != null && title.length () > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;

        boolean hasArtist = (artist != null && artist.length () > 0);
        boolean hasAlbum = (album != null && album.length () > 0);
        boolean hasYear = (year != null && year.length () > 0);

        // Inside the parentheses, the parts join with ", " in artist, album, year order, skipping
        // empty ones. For example, album "B" and year "1999" without an artist give "Song (B,
        // 1999)", and all three give "Song (A, B, 1999)".
        if (hasArtist || hasAlbum || hasYear) {

          title += " (";

          if (hasArtist) {
            title += artist;

            if (hasAlbum) {
              title += ", " + album;
            }

            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasAlbum) {
            title += album;

            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasYear) {
            title += year;
          }

          title += ")";
        }

        // A remote item also gets its URI after a space, so the shared text carries the stream or
        // file address.
        if (item.isRemote ()) {
          if (title.length () > 0) {
            title += " ";
          }

          title += item.uri;
        }
      } else {
        title = item.uri;
        if (title == null || title.length () <= 0) {
          title = "";
        }
      }

      listeningText = title;
    } else {
      listeningText = "";
    }

    if (listeningText.length () > 0) {
      listeningText = getString (R.string.listening_to, listeningText);
    }

    return (listeningText);
  }

  /**
   * Finds the time view on first use and keeps it; with no such view in the layout, the call does
   * nothing.
   */
  private void setCurrentTime (String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById (R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText (time);
    }
  }

  /**
   * Makes trackIndex current in the playlist, then resolves the item through the adapter, so
   * recyclerView must already be set. With an item and a service, it hands the playlist over and
   * starts the service's play action with the index. If the connection has been lost, it binds
   * again with the same intent. Without a service, only the playlist's current index changes.
   */
  private void playTrack (final int trackIndex) {

    if (playlist != null) {
      playlist.setCurrentIndex (trackIndex);
    }

    AudioItem item = null;
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter ();
    if (adapter != null) {
      item = adapter.getItem (trackIndex);
    }

    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist (playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay (false);

        final Intent serviceIntent =
          new Intent (audioService.getPlayAction (),
            null, this, audioService.getClass ());
        serviceIntent.putExtra ("com.mivorio.dev662530.app757573.extra.TRACK_INDEX", trackIndex);

        startService (serviceIntent);

        // updateSeekBar reloads the now-playing title only while titleView is null.
        titleView = null; // Cause it to refresh
        // Make sure the audio service is still bound
        if (serviceBound == false) {
          serviceBinding = true;
          bindService (serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
          updateSeekBar ();
        }
      }
    }
  }

  /**
   * Called with the fetched metadata, or LoadResult.empty() when there is none. Work is posted to
   * the handler so the dialogs run on its thread. The method clears loadTask and pendingItem
   * first, so a later cancel does nothing.
   */
  void showTrackInfo (final AudioItem item, final LoadResult metadata) {

    loadTask = null;
    pendingItem = null;

    if (handler != null) {
      handler.post (new Runnable () {

        public void run () {
          removeDialog (DIALOG_GETTING_TRACK_INFO);
          // empty() is matched by reference, so only that exact object counts as no metadata.
          if (metadata != null && metadata != LoadResult.empty ()) {

            String newline = System.getProperty ("line.separator");
            // A stream's current song title goes two line breaks below the item title; with no
            // song title, only the item title is shown.
            if (metadata.getSongTitle ().length () > 0) {
              trackInfoTitle = item.title + newline + newline + metadata.getSongTitle ();
            } else {
              trackInfoTitle = item.title;
            }

            String status;
            if (metadata.online != 0) {
              status = getString (R.string.metadata_status_online);
            } else {
              status = getString (R.string.metadata_status_offline);
            }

            // Builds the stream-status section: online or offline, then current/unique listeners,
            // peak, max and bitrate, one per line.
            trackInfoShoutcast =
              status + newline +
                getString (R.string.metadata_current_listeners,
                  metadata.currentListeners,
                  metadata.uniqueListeners) + newline +
                getString (R.string.metadata_peak_listeners,
                  metadata.peakListeners) + newline +
                getString (R.string.metadata_max_listeners,
                  metadata.maxListeners) + newline +
                getString (R.string.metadata_bitrate,
                  metadata.bitrate);

          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }

          // Artist, album and year are blanked, so onPrepareDialog hides those sections in this
          // dialog.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog (DIALOG_TRACK_INFO);
          hasNewMetadata (item.uri);
        }
      });
    }
  }

  /**
   * statusText is updated before the view lookup, so it stays current even when the layout lacks
   * the title view.
   */
  private void setTrackTitle (String title) {
    statusText = title;

    if (titleView == null) {
      titleView = (TextView)findViewById (R.id.track_title);
    }

    if (titleView != null) {
      titleView.setText (title);
    }
  }

  /**
   * Builds an empty playlist carrying the id, current modes and owner class, and hands it to the
   * manager statically. It then sends the resource array ids and file name with
   * SAVE_AFTER_EXPANDING set and shows the refresh spinner. PlaylistManagerReceiver hides the
   * spinner on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
   */
  private void expandPlaylist () {
    Intent plIntent =
      new Intent ("com.mivorio.dev662530.app757573.Audio276253.PlaylistManager.action.EXPAND",
        null, getApplicationContext (), Audio276253_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander (this);
    expander.id = "Audio276253/playlist_757573_662530_276253";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode ();
    expander.repeatMode = getRepeatMode ();
    expander.ownerClassName = getClass ().getName ();

    Playlist expander_playlist = expander.build ();
    Audio276253_PlaylistManager.setPlaylist (expander_playlist);

    plIntent.putExtra ("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILES_RES_ID", R.array.Audio276253_track_files);
    plIntent.putExtra ("com.mivorio.dev662530.app757573.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio276253_track_titles);
    plIntent.putExtra ("com.mivorio.dev662530.app757573.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio276253_track_descriptions);
    plIntent.putExtra ("com.mivorio.dev662530.app757573.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio276253_track_types);
    plIntent.putExtra ("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", FILE_PLAYLIST);
    plIntent.putExtra ("com.mivorio.dev662530.app757573.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService (plIntent);

    showRefresh ();
  }

  private void updateSeekBar () {

    // The seek bar is looked up on every call because onStop nulls the cached reference.
    seekBar = (SeekBar)findViewById (R.id.seekbar);
    if (seekBar != null) {

      // The bar is usable only while the service plays this activity's list; otherwise it is
      // disabled until a later call enables it.
      if (audioService != null && isPlayingPlaylist ()) {

        seekBar.setEnabled (true);

        // UI updates
        if (audioService.hasTrack ()) {
          // The duration is used both as the bar's maximum and as the total-time text; -1 shows
          // 0:00.
          seekBar.setMax (audioService.getDuration ());
          if (titleView == null) {
            setTrackTitle (audioService.getNowPlayingText ());
          }
          int progress = audioService.getPosition ();
          if (progress != -1) {
            seekBar.setProgress (progress);
            setCurrentTime (TimeFormatter.format (progress));
          } else {
            seekBar.setProgress (0);
            setCurrentTime ("0:00");
          }

          int total = audioService.getDuration ();
          if (total != -1) {
            setTotalTime (TimeFormatter.format (total));
          } else {
            setTotalTime ("0:00");
          }

          // Starts the once-per-second progressUpdater only when playback is running.
          if (audioService.isPlaying ()) {
            seekBar.postDelayed (progressUpdater, 1000);
          }

        } else {
          seekBar.setProgress (0);
        }

        seekBar.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener () {
          public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags act. The service seeks only when it plays this list, while the time
            // label follows the drag either way.
            if (fromUser && audioService != null) {

              if (isPlayingPlaylist ()) {
                audioService.seekTo (progress);
              }

              setCurrentTime (TimeFormatter.format (progress));
            }
          }

          public void onStartTrackingTouch (SeekBar seekBar) {
          }

          public void onStopTrackingTouch (SeekBar seekBar) {
          }
        });

        updatePlayPauseButtons (audioService.isPlaying ());
      } else {
        // Disable until enabled later at prepared
        seekBar.setEnabled (false);
      }
    }
  }

  private void setTotalTime (String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById (R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText (time);
    }
  }

  @Override
  public void onItemClick (int position) {
    // Negative positions, such as a row no longer bound, are ignored.
    if (position >= 0) {
      playTrack (position);

      getEventName ();
      getActivityTitleForAnalytics ();
    }
  }

  /**
   * Each entry uses the action as group and the row position as item id; onContextItemSelected
   * reads both back. Track info is offered only for a non-null item, and the ringtone entry only
   * when enabled and the device has telephony.
   */
  @Override
  public void onCreateItemContextMenu (ContextMenu menu, int position) {

    if (playlist != null) {

      if (playlist.isValidIndex (position)) {
        AudioItem item = playlist.getItem (position);

        if (item != null) {
          menu.setHeaderTitle (item.title);
          menu.add (CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
          menu.setHeaderTitle (R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled) {
          if (hasTelephony ()) {
            menu.add (CONTEXT_MENU_GROUP_PLAY_RINGTONE_ID, position, 0, R.string.audio_context_menu_ringtone);
          }
        }
        if (notificationEnabled) {
          menu.add (CONTEXT_MENU_GROUP_PLAY_NOTIFICATION_ID, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
          menu.add (CONTEXT_MENU_GROUP_PLAY_ALARM_ID, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
          menu.add (CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
      }
    }
  }

  /**
   * Collapses the refresh action view if the menu exists and drops any deferred spinner request.
   */
  private void hideRefresh () {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView (refreshItem);
    }

    startProgress = false;
  }

  /**
   * Without a menu yet, the request is only remembered in startProgress and carried out in
   * onCreateOptionsMenu.
   */
  private void showRefresh () {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView (refreshItem);
      startProgress = false;
    } else {
      startProgress = true;
    }
  }

  /**
   * Creates the adapter once and later just swaps in the new playlist, then scrolls to the index
   * stored by savePosition.
   */
  private void refreshList () {
    if (recyclerView != null) {

      if (recyclerView.getAdapter () == null) {
        recyclerView.setAdapter (
          new PlaylistAdapter (this, this, this, playlist, R.layout.audio_list_row_audio276253));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter ();
        if (adapter != null) {
          adapter.setPlaylist (playlist);
        }
      }

      SharedPreferences prefs = getPreferences (MODE_PRIVATE);
      if (prefs != null) {
        int listIndex = prefs.getInt (KEY_LIST_INDEX, 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition (listIndex);
        }
      }

      // See if we need to start playing with the new playlist
      if (pendingRefresh) {
        // Track 0 starts only when the service is stopped, or paused on another list, so a paused
        // track on this list is not restarted. The flag is cleared only when both playlist and
        // service exist; otherwise onServiceConnected handles it later.
        if (playlist != null && audioService != null) {
          boolean serviceHasPlaylist = playlist.isSameAs (audioService.getPlaylist ());

          if (audioService.isStopped () ||
              (audioService.isPaused () && serviceHasPlaylist == false)) {

            playTrack (0);
          }

          pendingRefresh = false;
        }
      }
    }
  }

  /**
   * Asks the manager to load the saved playlist file, passing the maximum age in milliseconds.
   * PlaylistManagerReceiver takes PLAYLIST_LOADED, or expands from resources on
   * PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist (long maxAgeMills) {
    Intent plIntent =
      new Intent ("com.mivorio.dev662530.app757573.Audio276253.PlaylistManager.action.LOAD",
        null, this, Audio276253_PlaylistManager.class);

    plIntent.putExtra ("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", FILE_PLAYLIST);
    plIntent.putExtra ("com.mivorio.dev662530.app757573.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMills);

    startService (plIntent);
  }

  // Hands the new playlist to the audio service, keeping its current track selected
  private void syncServicePlaylist (Playlist newList) {
    if (audioService != null && newList != null) {
      Playlist servicePlaylist = audioService.getPlaylist ();
      if (servicePlaylist != null) {
        Playlist.reset ();

        // When the service's list has the same content as this one, only the playback state is
        // copied. When it differs and is not the same playlist as newList, the method returns, and
        // the service keeps its other list.
        if (servicePlaylist.contentEquals (playlist) == false) {
          if (servicePlaylist.isSameAs (newList) == false) {
            return;
          }

          // Keeps the service's index if its item is the one playing. Otherwise it searches
          // newList for the playing item, first by item and then by URI. For example, if the
          // playing track sits at index 3 of the old list and index 5 of the new one, index 5
          // becomes current.
          int oldIndex = servicePlaylist.getCurrentIndex ();
          if (oldIndex == -1 || false ==
            AudioItem.isSameTrack (servicePlaylist.getItem (oldIndex), audioService.getCurrentItem ())) {

            // Try to find the current audio item, if any
            AudioItem playingItem = audioService.getCurrentItem ();
            if (playingItem != null) {
              oldIndex = newList.indexOf (playingItem);
              if (oldIndex == -1) {
                oldIndex = newList.indexOfUri (playingItem.uri);
              }
            } else {
              oldIndex = -1;
            }
          }

          // A -1 or out-of-range index leaves newList's own current index as it was.
          if (newList.isValidIndex (oldIndex)) {
            newList.setCurrentIndex (oldIndex);
          }
        }

        // The new list takes over the service's playback state, so a paused or playing state
        // survives the swap.
        newList.playbackState = audioService.getPlaybackState ();
      }

      audioService.setPlaylist (newList);
      audioService.startPosition = 0;
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive (Context context, Intent intent) {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive (Context context, Intent intent) {
      final String action = intent.getAction ();
      if (!"com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_SET".equals (action)) {
        "com.mivorio.dev662530.app757573.SetRingtoneService.ERROR".equals (action);
      }
    }
  }

  /**
   * Registered in onStart and unregistered in onStop, so broadcasts reach it only while the
   * activity is started.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive (Context context, Intent intent) {
      final String action = intent.getAction ();

      // Only react while this activity's playlist is the one being played
      if (isPlayingPlaylist ()) {

        if ("com.mivorio.dev662530.app757573.broadcast.STATE_CHANGED".equals (action)) {

          String stateName = intent.getStringExtra ("com.mivorio.dev662530.app757573.extra.STATE");
          intent.getIntExtra ("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);

          // A missing or unknown state name is ignored.
          if (stateName == null) {
            return;
          }
          AudioService.PlaybackState state;
          try {
            state = AudioService.PlaybackState.valueOf (stateName);
          } catch (IllegalArgumentException e) {
            return;
          }
          // Playing refreshes the seek bar, which restarts polling, and stops the blink. Paused
          // starts the blink. Stopped resets the time and clears a real title. Preparing shows the
          // service's title and the pause button, and resets the time.
          switch (state) {
            case Playing : {
              updateSeekBar ();
              updatePlayPauseButtons (true);
              if (blinker != null && currentTimeView != null) {
                blinker.stop ();
                currentTimeView.setVisibility (View.VISIBLE);
              }

              break;
            }
            case Paused : {
              updatePlayPauseButtons (false);
              if (blinker != null) {
                blinker.start ();
              }

              break;
            }
            case Stopped : {
              // Reset the seek bar
              if (seekBar == null) {
                seekBar = (SeekBar)findViewById (R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress (0);
              }
              setCurrentTime ("0:00");

              updatePlayPauseButtons (false);

              // Make sure the current time is visible again
              if (blinker != null && currentTimeView != null) {
                blinker.stop ();
                currentTimeView.setVisibility (View.VISIBLE);
              }

              // A title that is already the no_track text is kept, so that placeholder stays
              // visible after a stop.
              if (statusText != null &&
                  false == statusText.equals (getString (R.string.no_track))) {

                setTrackTitle ("");
              }
              break;
            }
            case Preparing : {
              if (audioService != null) {
                setTrackTitle (audioService.getNowPlayingText ());
              }

              updatePlayPauseButtons (true);
              if (blinker != null && currentTimeView != null) {
                blinker.stop ();
                currentTimeView.setVisibility (View.VISIBLE);
              }

              if (seekBar != null) {
                seekBar.setProgress (0);
              }
              setCurrentTime ("0:00");

              break;
            }
            default : {
              break;
            }
          }

          // Rows are redrawn after every recognized state change, so each row can show its item's
          // current state.
          RecyclerView.Adapter adapter = recyclerView.getAdapter ();
          if (adapter != null) {
            adapter.notifyDataSetChanged ();
          }

        } else if ("com.mivorio.dev662530.app757573.broadcast.POSITION_CHANGED".equals (action)) {

          // Position updates apply only once a seek bar has been looked up by updateSeekBar or the
          // Stopped case.
          if (seekBar != null) {
            int progress = intent.getIntExtra ("com.mivorio.dev662530.app757573.extra.SEEK_POSITION", 0);

            seekBar.setProgress (progress);
            setCurrentTime (TimeFormatter.format (progress));

          }

        } else if ("com.mivorio.dev662530.app757573.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action)) {
          String message = intent.getStringExtra ("com.mivorio.dev662530.app757573.extra.NOW_PLAYING_TEXT");
          // An empty or missing text becomes the no_track string, so the title is never left blank
          // by this branch.
          if (message == null || message.length () == 0) {
            message = getString (R.string.no_track);
          } else {
            // Make sure no old message is displayed while stopped
            if (audioService != null &&
                audioService.getPlaybackState () == AudioService.PlaybackState.Stopped &&
                statusText != null &&
                false == statusText.equals (getString (R.string.no_track))) {

              message = "";
            }
          }

          setTrackTitle (message);

        } else if ("com.mivorio.dev662530.app757573.broadcast.TRACK_CHANGED".equals (action)) {

          // Ignore

        } else if ("com.mivorio.dev662530.app757573.broadcast.ERROR".equals (action)) {
          // Errors reuse the title slot; a missing message leaves the title unchanged.
          String message = intent.getStringExtra ("com.mivorio.dev662530.app757573.extra.ERROR_MESSAGE");
          if (message != null) {
            setTrackTitle (message);
          }
        }

      }
    }
  }

  /**
   * Reconciles cache entries with the playlist and the current playback off the main thread. It
   * reads everything through its activity field, which must be set before execute.
   */
  final class CacheSyncTask extends AsyncTask {

    Audio276253 activity;

    @Override
    protected void onCancelled () {
    }

    @Override
    protected Object doInBackground (Object[] params) {
      boolean changed = false;

      // With no playlist or no cache service, nothing is checked and the result is false.
      if (activity.playlist != null && activity.cacheService != null) {

        boolean cacheAhead = CachePreferences.isAutoDownloadEnabled ();

        if (activity.audioService != null) {
          boolean playingPlaylist = activity.playlist.isSameAs (activity.audioService.getPlaylist ());
          AudioItem playingItem;

          if (playingPlaylist) {
            playingItem = activity.audioService.getCurrentItem ();
          } else {
            // When the service plays another list, the empty item stands in, so no row here counts
            // as playing.
            playingItem = AudioItem.empty ();
          }

          int cnt = activity.playlist.size ();
          for (int i = 0; i < cnt && !isCancelled (); i++) {
            AudioItem item = activity.playlist.getItem (i);
            if (item != null) {

              String fromUri = item.uri;

              final boolean playingThisItem = item.isSameAs (playingItem);

              if (activity.cacheService.hasItem (fromUri)) {
                CacheItem cacheItem = activity.cacheService.getItem (fromUri);
                // A complete entry whose file has gone is marked incomplete.
                if (cacheItem.complete) { // Cached?
                  // Make sure it still exists
                  boolean cacheOK = activity.cacheService != null &&
                    fromUri != null && fromUri.length () > 0 &&
                    new File (activity.cacheService.getFilePath (fromUri)).exists ();

                  if (cacheOK == false) {
                    activity.cacheService.setComplete (fromUri, false);
                    changed = true;
                  }
                }

                // With auto-download on, queued entries that are downloadable and not live streams
                // start downloading. Otherwise, entries still marked PLAYING or STREAMING that are
                // not the playing item are set to STOPPED.
                if (cacheAhead && cacheItem.state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable () && !item.source.isLiveStream ()) {
                    activity.cacheService.download (item.uri, false, false);
                  }
                } else if (cacheItem.state == CacheItem.CacheState.PLAYING ||
                  cacheItem.state == CacheItem.CacheState.STREAMING) {

                  if (playingPlaylist == false || playingThisItem == false) {
                    activity.cacheService.setStatus (fromUri, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }

              // The playing item's entry then takes its status from the service: STREAMING or
              // PLAYING while playing, and PAUSED while paused.
              if (playingPlaylist) {
                if (playingThisItem) {
                  if (activity.audioService.isPlaying ()) {
                    if (activity.audioService.isStreaming ()) {
                      activity.cacheService.setStatus (fromUri, CacheItem.CacheState.STREAMING);
                      changed = true;
                    } else {
                      activity.cacheService.setStatus (fromUri, CacheItem.CacheState.PLAYING);
                      changed = true;
                    }
                  } else if (activity.audioService.isPaused ()) {
                    activity.cacheService.setStatus (fromUri, CacheItem.CacheState.PAUSED);
                    changed = true;
                  }
                }
              }
            }
          }


        } else { // No audio service
          // Without a bound audio service, only the file-existence check runs.
          int cnt = activity.playlist.size ();
          for (int i = 0; i < cnt && !isCancelled (); i++) {
            AudioItem item = activity.playlist.getItem (i);
            if (item != null) {

              String itemUri = item.uri;

              if (activity.cacheService.hasItem (itemUri)) {

                CacheItem cacheItem = activity.cacheService.getItem (itemUri);

                if (cacheItem.complete) { // Cached?
                  // Make sure it still exists
                  boolean cacheOK = activity.cacheService != null &&
                    itemUri != null && itemUri.length () > 0 &&
                    new File (activity.cacheService.getFilePath (itemUri)).exists ();

                  if (cacheOK == false) {
                    activity.cacheService.setComplete (itemUri, false);
                    changed = true;
                  }
                }
              }
            }
          }
        }
      } else {
        if (activity.playlist != null) {
          AudioCacheService service = activity.cacheService;
        }
      }

      return new Boolean (changed);
    }

    @Override
    protected void onPostExecute (Object result) {
      // Rows are redrawn only when something changed and the task was not cancelled, for example
      // by onStop.
      Boolean changed = (Boolean)result;
      if (isCancelled () == false && changed) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter ();
          if (adapter != null) {
            adapter.notifyDataSetChanged ();
          }
        }
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive (Context context, Intent intent) {
      final String action = intent.getAction ();

      if ("com.mivorio.dev662530.app757573.Audio276253.PlaylistManager.broadcast.PLAYLIST_LOADED".equals (action)) {

        // True only when a service exists and holds either no list or this same list.
        boolean playingThisList = true;
        if (audioService == null ||
            (audioService.getPlaylist () != null && !audioService.getPlaylist ().isSameAs (playlist))) {
          playingThisList = false;
        }

        // The stored modes are read before the swap and set on the new list, so a loaded file does
        // not override the user's shuffle and repeat choices.
        Playlist.RepeatMode oldMode = getRepeatMode ();
        Playlist.ShuffleMode oldShuffle = getShuffleMode ();

        Playlist newList = Audio276253_PlaylistManager.getPlaylist ();

        if (newList != null) {
          playlist = newList;
          playlist.repeatMode = oldMode;
          playlist.shuffleMode = oldShuffle;

          syncServicePlaylist (playlist);

          refreshList ();
          updateShuffleIndicator (getShuffleMode ());
          updateRepeatIndicator (getRepeatMode ());

          // The loaded list, now carrying the current modes, is written back through the manager.
          savePlaylist ();

          if (playingThisList) {
            audioService.setPlaylist (playlist);
            audioService.startPosition = 0;
          }

          // The seek bar and the blink state are refreshed because the service may already be
          // playing or paused on this list.
          updateSeekBar ();

          // Make sure the blinker runs when the service is already paused
          if (audioService != null) {
            if (isPlayingPlaylist ()) {
              if (audioService.getPlaybackState () == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                  blinker.start ();
                }
              }
            }
          }
        }

      } else if ("com.mivorio.dev662530.app757573.Audio276253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals (action)) {

        // With no usable saved file, the list is rebuilt from the resource arrays.
        expandPlaylist ();
      } else if ("com.mivorio.dev662530.app757573.Audio276253.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals (action)) {

        // Same handling as a load, without the save, since expandPlaylist already asked the
        // manager to save after expanding; the spinner is hidden here.
        boolean playingThisList = true;
        if (audioService == null ||
            (audioService.getPlaylist () != null && !audioService.getPlaylist ().isSameAs (playlist))) {
          playingThisList = false;
        }

        Playlist.RepeatMode oldMode = getRepeatMode ();
        Playlist.ShuffleMode oldShuffle = getShuffleMode ();

        Playlist newList = Audio276253_PlaylistManager.getPlaylist ();

        if (newList != null) {
          playlist = newList;
          playlist.repeatMode = oldMode;
          playlist.shuffleMode = oldShuffle;

          syncServicePlaylist (playlist);

          refreshList ();
          updateShuffleIndicator (getShuffleMode ());
          updateRepeatIndicator (getRepeatMode ());

          if (playingThisList) {
            audioService.setPlaylist (playlist);
            audioService.startPosition = 0;
          }
        }

        hideRefresh ();

      } else if ("com.mivorio.dev662530.app757573.Audio276253.PlaylistManager.broadcast.PLAYLIST_SAVED".equals (action)) {

        // Nothing to do

      } else if ("com.mivorio.dev662530.app757573.Audio276253.PlaylistManager.broadcast.ERROR".equals (action)) {

        // Only ERROR_EXPANDING hides the spinner; the other statuses change nothing.
        String errorString = intent.getStringExtra ("com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS");
        if (errorString != null) {
          // A status that is not a PlaylistStatus name is ignored.
          PlaylistStatus status;
          try {
            status = PlaylistStatus.valueOf (errorString);
          } catch (IllegalArgumentException e) {
            return;
          }

          switch (status) {
            case ERROR_EXPANDING : {
              hideRefresh ();
              break;
            }
            default : {
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Play hands this playlist to the service and plays its current index, or 0 without a list.
   * Pause and stop go to the service as intents. Prev and next go to the service only while it
   * plays this list; otherwise they move the selection locally and redraw. Shuffle toggles, and
   * repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
   */
  @Override
  public void onClick (View v) {
    if (v != null) {
      int id = v.getId ();

      if (id == R.id.play) {
        if (audioService != null) {

          audioService.setPlaylist (playlist);
          audioService.startPosition = 0;

          Intent intent =
            new Intent (audioService.getPlayAction (),
              null, this, audioService.getClass ());
          int index = 0;
          if (playlist != null) {
            index = playlist.getCurrentIndex ();
          }
          intent.putExtra ("com.mivorio.dev662530.app757573.extra.TRACK_INDEX", index);
          intent.putExtra ("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);

          startService (intent);

          getEventName ();
          getActivityTitleForAnalytics ();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService (new Intent (audioService.getPauseAction (),
            null, this, audioService.getClass ()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService (new Intent (audioService.getStopAction (),
            null, this, audioService.getClass ()));
        }
      } else if (id == R.id.prev) {
        if (isPlayingPlaylist ()) {
          startService (new Intent (audioService.getPreviousAction (),
            null, this, audioService.getClass ()));
        } else {
          // Move the selection back when not playing
          if (playlist != null) {
            playlist.previous ();
            RecyclerView.Adapter adapter = recyclerView.getAdapter ();
            if (adapter != null) {
              adapter.notifyDataSetChanged ();
            }
          } else
            Toast
              .makeText
                (this, R.string.error_no_playlist, Toast.LENGTH_LONG)
              .show ();
        }
      } else if (id == R.id.next) {
        if (isPlayingPlaylist ()) {
          startService (new Intent (audioService.getNextAction (),
            null, this, audioService.getClass ()));
        } else {
          // Move the selection forward when not playing
          if (playlist != null) {
            playlist.advance (Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter ();
            if (adapter != null) {
              adapter.notifyDataSetChanged ();
            }
          } else
            Toast
              .makeText
                (this, R.string.error_no_playlist, Toast.LENGTH_LONG)
              .show ();
        }
      } else if (id == R.id.indicator_shuffle) {
        Playlist.ShuffleMode shuffle = getShuffleMode ();
        if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode (Playlist.ShuffleMode.SHUFFLE, getString (R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode (Playlist.ShuffleMode.SEQUENTIAL, getString (R.string.audio_shuffle_is_off));
        }

      } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode repeat = getRepeatMode ();
        switch (repeat) {
          case OFF : {
            setRepeatMode (Playlist.RepeatMode.ONE_TRACK, getString (R.string.repeating_current_song));
            break;
          }
          case ONE_TRACK : {
            setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, getString (R.string.repeating_all_songs));
            break;
          }
          case ALL_TRACKS : {
            setRepeatMode (Playlist.RepeatMode.OFF, getString (R.string.repeat_is_off));
            break;
          }
          default : {
            break;
          }
        }

      }
    }
  }

  @Override
  public boolean onContextItemSelected (MenuItem item) {
    // The item id is the row position set in onCreateItemContextMenu; -1 goes to the superclass.
    int position = item.getItemId ();
    boolean handled;

    if (position != -1) {
      handled = true;

      switch (item.getGroupId ()) {
        case CONTEXT_MENU_GROUP_PLAY_RINGTONE_ID : {
          // Without write-settings access, the system settings screen comes first, and
          // onActivityResult continues into checkWritePermission. With access, the storage
          // permission is checked next.
          if (ringtoneEnabled) {
            if (canWriteSettings ()) {
              checkWritePermission (CONTEXT_MENU_GROUP_PLAY_RINGTONE_ID, position);
            } else {
              requestSettingsPermission (CONTEXT_MENU_GROUP_PLAY_RINGTONE_ID, position);
            }
          }
          break;
        }
        case CONTEXT_MENU_GROUP_PLAY_NOTIFICATION_ID : {
          if (notificationEnabled) {
            if (canWriteSettings ()) {
              checkWritePermission (CONTEXT_MENU_GROUP_PLAY_NOTIFICATION_ID, position);
            } else {
              requestSettingsPermission (CONTEXT_MENU_GROUP_PLAY_NOTIFICATION_ID, position);
            }
          }
          break;
        }
        case CONTEXT_MENU_GROUP_PLAY_ALARM_ID : {
          if (alarmEnabled) {
            if (canWriteSettings ()) {
              checkWritePermission (CONTEXT_MENU_GROUP_PLAY_ALARM_ID, position);
            } else {
              requestSettingsPermission (CONTEXT_MENU_GROUP_PLAY_ALARM_ID, position);
            }
          }
          break;
        }
        case CONTEXT_MENU_GROUP_SHARE : {
          if (shareEnabled) {
            Intent sendIntent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem (position);
              if (audioItem != null) {
                // An empty listening text falls back to the listening_to string with a name from
                // DefaultNames.
                String listeningText = buildListeningText (audioItem);

                if (listeningText.length () == 0) {
                  listeningText = getString (R.string.listening_to, DefaultNames.getName (this, defaultColor));
                }

                sendIntent = new Intent (Intent.ACTION_SEND);
                sendIntent.setType ("text/plain");
                sendIntent.putExtra (Intent.EXTRA_TEXT, listeningText);
              } else {
                Toast
                  .makeText
                    (this,
                     R.string.error_could_not_get_selected_item,
                     Toast.LENGTH_LONG)
                  .show ();
              }
            } else {
              Toast
                .makeText
                  (this,
                   R.string.error_no_playlist,
                   Toast.LENGTH_LONG)
                .show ();
            }

            if (sendIntent != null) {
              startActivity (sendIntent);
            }
          }

          break;
        }
        case CONTEXT_MENU_GROUP_TRACK_INFO : {
          if (playlist != null) {
            AudioItem infoItem = playlist.getItem (position);
            if (infoItem != null) {
              infoItem.source.isLiveStream ();
              // Only records the item and shows the progress dialog; onPrepareDialog starts the
              // fetch task.
              pendingItem = infoItem;
              showDialog (DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;
        }
        case CONTEXT_MENU_GROUP_CACHE_AND_PLAY_TRACK_ID : {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem (position);
            if (audioItem != null) {
              if (audioItem.isDownloadable ()) {
                if (!audioItem.source.isLiveStream ()) {
                  // A bound cache service downloads directly, with the third flag set for
                  // autoplay. Otherwise an intent with AUTOPLAY true starts the cache service.
                  if (cacheService != null) {
                    cacheService.download (audioItem.uri, false, true);
                  } else {
                    Intent intent = new Intent ("com.mivorio.dev662530.app757573.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext (), AudioCacheService.class);
                    intent.putExtra ("com.mivorio.dev662530.app757573.extra.FROM_URI", audioItem.uri);
                    intent.putExtra ("com.mivorio.dev662530.app757573.extra.AUTOPLAY", true);
                    startService (intent);
                  }

                  getEventName ();
                  getActivityTitleForAnalytics ();
                }
              }
            }
          }
          break;
        }
        case CONTEXT_MENU_GROUP_CACHE_TRACK_ID : {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem (position);
            if (audioItem != null) {
              if (audioItem.isDownloadable ()) {
                if (!audioItem.source.isLiveStream ()) {
                  if (cacheService != null) {
                    // Same as cache-and-play, but with autoplay off in both paths.
                    cacheService.download (audioItem.uri, false, false);
                  } else {
                    Intent intent = new Intent ("com.mivorio.dev662530.app757573.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext (), AudioCacheService.class);
                    intent.putExtra ("com.mivorio.dev662530.app757573.extra.FROM_URI", audioItem.uri);
                    intent.putExtra ("com.mivorio.dev662530.app757573.extra.AUTOPLAY", false);
                    startService (intent);
                  }
                }
              }
            }
          }
          break;
        }
        case CONTEXT_MENU_GROUP_UNCACHE_TRACK_ID : {
          if (playlist != null && cacheService != null) {
            AudioItem uncacheItem = playlist.getItem (position);
            if (uncacheItem != null) {
              cacheService.cancelDownload (uncacheItem.uri);
            }
          }
          break;
        }
        case CONTEXT_MENU_GROUP_RESUME_PLAY_TRACK_ID : {
          playTrack (position);

          getEventName ();
          getActivityTitleForAnalytics ();
          break;
        }
        case CONTEXT_MENU_GROUP_RESTART_PLAY_TRACK_ID : {
          playTrack (position);

          getEventName ();
          getActivityTitleForAnalytics ();
          break;
        }
        case CONTEXT_MENU_GROUP_PAUSE_TRACK_ID : {
          // Pause and stop act only when the service plays this list and the row is its current
          // item.
          if (audioService != null && playlist != null &&
              playlist.isSameAs (audioService.getPlaylist ()) && playlist.isCurrentIndex (position)) {

            audioService.startPosition = 0;
            audioService.setAutoPlay (false);

            startService (new Intent (audioService.getPauseAction (),
              null, this, audioService.getClass ()));
          }
          break;
        }
        case CONTEXT_MENU_GROUP_STOP_TRACK_ID : {
          if (audioService != null && playlist != null &&
              playlist.isSameAs (audioService.getPlaylist ()) && playlist.isCurrentIndex (position)) {

            audioService.startPosition = 0;
            audioService.setAutoPlay (false);

            startService (new Intent (audioService.getStopAction (),
              null, this, audioService.getClass ()));
          }
          break;
        }
        case CONTEXT_MENU_GROUP_REWIND_TRACK_ID : {
          if (audioService != null && playlist != null) {
            boolean cacheSync;
            // For the current item, the service seeks to 0 and the cached progress is reset. For
            // any other row, only the cached progress is reset, when a cache service is bound.
            // Rows are redrawn whenever a reset happened.
            if (playlist.isSameAs (audioService.getPlaylist ()) && playlist.isCurrentIndex (position)) {
              audioService.startPosition = 0;
              audioService.setAutoPlay (false);
              audioService.seekTo (0);

              if (cacheService != null) {
                cacheService.setProgress (playlist.getUri (position), 0);
              }
              cacheSync = true;
            } else if (cacheService != null) {
              cacheService.setProgress (playlist.getUri (position), 0);
              cacheSync = true;
            } else {
              cacheSync = false;
            }

            if (cacheSync) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter ();
              if (adapter != null) {
                adapter.notifyDataSetChanged ();
              }
            }
          }
          break;
        }
        case CONTEXT_MENU_GROUP_DELETE_ID : {
          if (playlist != null) {
            AudioItem deleteItem = playlist.getItem (position);
            if (deleteItem != null) {
              if (cacheService != null) {
                cacheService.deleteItem (deleteItem.uri);
              } else {
                Intent intent = new Intent ("com.mivorio.dev662530.app757573.AudioCache.action.DELETE",
                  null, getApplicationContext (), AudioCacheService.class);
                intent.putExtra ("com.mivorio.dev662530.app757573.extra.FROM_URI", deleteItem.uri);
                startService (intent);
              }
            }
          }
          break;
        }
        default : {
          handled = super.onContextItemSelected (item);
        }
      }
    } else {
      handled = super.onContextItemSelected (item);
    }

    return (handled);
  }

  @Override
  public void onCreate (Bundle savedInstanceState) {
    super.onCreate (savedInstanceState);

    setToolbarTitle (R.string.Audio276253_activity_title);

    // Inflates the controls bar into its stub; setInflatedId(NO_ID) drops the stub's id so it does
    // not pass to the inflated view.
    ViewStub bindingStub = (ViewStub)findViewById (R.id.music_controls);
    if (bindingStub != null) {
      bindingStub.setLayoutResource (R.layout.music_controls);
      bindingStub.setInflatedId (View.NO_ID);
      View inflatedView = bindingStub.inflate ();

      if (inflatedView == null) {
        bindingStub.setVisibility (View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton)findViewById (R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener (this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById (R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener (this);
    }


    ImageButton button = (ImageButton)findViewById (R.id.prev);
    if (button != null) {
      button.setOnClickListener (this);
    }

    button = (ImageButton)findViewById (R.id.next);
    if (button != null) {
      button.setOnClickListener (this);
    }

    button = (ImageButton)findViewById (R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener (this);
    }

    button = (ImageButton)findViewById (R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener (this);
    }

    recyclerView = (RecyclerView)findViewById (R.id.recycler);
    recyclerView.setHasFixedSize (true);
    layoutManager = new LinearLayoutManager (this);
    recyclerView.setLayoutManager (layoutManager);

    boolean restoringTrackInfo = false;

    // Restores dialog data, title and refresh flags. A pending fetch or open dialog marks
    // restoringTrackInfo, which sets the load age to 0 below.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean (KEY_SHOWING_TRACK_INFO);
      lastFailedUrl = savedInstanceState.getString (KEY_LAST_BAD_7_HTML);

      pendingItem = (AudioItem)savedInstanceState.getParcelable (KEY_GETTING_TRACK_INFO);
      restoringTrackInfo = (pendingItem != null) || showingTrackInfo;

      trackInfoTitle = savedInstanceState.getString (KEY_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString (KEY_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString (KEY_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString (KEY_TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString (KEY_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString (KEY_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt (KEY_TRACK_INFO_SCROLL_Y, 0);

      statusText = savedInstanceState.getString (KEY_STATUS_TEXT);
      if (statusText != null) {
        setTrackTitle (statusText);
      }

      startProgress =
        savedInstanceState.getBoolean (KEY_SHOW_REFRESH_ACTION_ITEM);
      needRefresh =
        savedInstanceState.getBoolean (KEY_REFRESH_ACTION_ITEM_NEEDED);
      playlistExpandable =
        savedInstanceState.getBoolean (KEY_PLAYLIST_IS_EXPANDABLE);
    }

    pendingRefresh = false;

    // When no other instance is loading or expanding, an expandable list is loaded from file.
    // Otherwise the list is built straight from the resource arrays and shown.
    if (!Audio276253_PlaylistManager.isLoadingOrExpanding (this)) {

      playlistExpandable = Playlist.isExpandable (this, R.array.Audio276253_track_types, R.array.Audio276253_track_files);

      if (playlistExpandable) {
        needRefresh = true;

        // Load the playlist
        long timeout;
        if (showingTrackInfo || restoringTrackInfo) {
          timeout = 0L;
        } else {
          // 24 * 3600 * 1000 = 86,400,000 ms, the maximum age of the saved playlist file for a
          // normal start.
          timeout = 24 * 3600 * 1000L;
        }
        loadPlaylist (timeout);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander (this);
        expander.id = "Audio276253/playlist_757573_662530_276253";
        expander = expander.addTracks (this, R.array.Audio276253_track_files, R.array.Audio276253_track_titles, R.array.Audio276253_track_descriptions, R.array.Audio276253_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode ();
        expander.repeatMode = getRepeatMode ();
        expander.ownerClassName = getClass ().getName ();

        playlist = expander.build ();

        refreshList ();
      }
    } else {
      // Another instance of the activity is loading or expanding the playlist

      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable (this, R.array.Audio276253_track_types, R.array.Audio276253_track_files);
        needRefresh = playlistExpandable;
      }

      if (Audio276253_PlaylistManager.isExpanding (this)) {
        showRefresh ();
      }
    }

    // Hardware volume keys adjust the music stream while this activity is in front.
    this.setVolumeControlStream (AudioManager.STREAM_MUSIC);

    AdManager.showAd (this, (LinearLayout)findViewById (R.id.contentAdLayout));

    // Record current orientation
    WindowManager wm = (WindowManager)getSystemService (Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay ();
    if (display != null) {
      rotation = display.getRotation ();
    }

    applyToolbarColors (-1);
  }

  /**
   * A color of -1 leaves the controls background as it is; the swatch color goes on to
   * applyToolbarColors.
   */
  @Override
  protected void onToolbarSwatchReady (int color, int swatchColor) {

    if (color != -1) {
      toolbarColor = color;

      LinearLayout controls = (LinearLayout)findViewById (R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor (toolbarColor);
      }
    }

    applyToolbarColors (swatchColor);
  }

  /**
   * A swatch of -1 takes the accent from the contrast of the toolbar theme's primary color. The
   * inactive icon tint is derived from that primary color and the accent, or equals the accent
   * when no theme resource is found. Both are then applied to every control.
   */
  private void applyToolbarColors (int swatchColor) {
    if (swatchColor == -1) {
      int controlIconsId = ThemeUtils.getAttrResourceId (this, R.attr.toolbar_theme);
      if (controlIconsId != 0) {
        accentColor = ThemeUtils.getContrastColor (ThemeUtils.getPrimaryColor (this, controlIconsId));
      }
    } else {
      accentColor = swatchColor;
    }

    iconColor = accentColor;
    int controlIconsId = ThemeUtils.getAttrResourceId (this, R.attr.toolbar_theme);
    if (controlIconsId != 0) {
      iconColor = ThemeUtils.getInactiveColor (ThemeUtils.getPrimaryColor (this, controlIconsId), accentColor);
    }

    ImageView play = (ImageView)findViewById (R.id.play);
    if (play != null) {
      play.setColorFilter (accentColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pause = (ImageView)findViewById (R.id.pause);
    if (pause != null) {
      pause.setColorFilter (accentColor, PorterDuff.Mode.SRC_IN);
    }

    TextView title = (TextView)findViewById (R.id.track_title);
    if (title != null) {
      title.setTextColor (accentColor);
    }

    TextView currentTime = (TextView)findViewById (R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor (accentColor);
    }

    ImageView prev = (ImageView)findViewById (R.id.prev);
    if (prev != null) {
      prev.setColorFilter (accentColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView next = (ImageView)findViewById (R.id.next);
    if (next != null) {
      next.setColorFilter (accentColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffle = (ImageView)findViewById (R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter (iconColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeat = (ImageView)findViewById (R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter (iconColor, PorterDuff.Mode.SRC_IN);
    }

    TextView totalTime = (TextView)findViewById (R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor (accentColor);
    }
  }

  /**
   * The track-info view is inflated here and reused by onPrepareDialog. OK or cancel clears
   * showingTrackInfo, so a later recreation does not reopen the dialog.
   */
  @Override
  protected Dialog onCreateDialog (int id) {
    Dialog dialog;

    switch (id) {
      case DIALOG_TRACK_INFO : {
        LayoutInflater inflater = LayoutInflater.from (this);
        trackInfoView = inflater.inflate (R.layout.audio_track_info, null);

        dialog =
          new android.support.v7.app.AlertDialog.Builder (this).setTitle (R.string.audio_context_menu_track_info)
            .setView (trackInfoView)
            .setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener () {
              public void onClick (DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener (new DialogInterface.OnCancelListener () {

              public void onCancel (DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create ();

        break;
      }
      case DIALOG_GETTING_TRACK_INFO : {
        ProgressDialog progress = new ProgressDialog (this);
        dialog = progress;
        progress.setMessage (getString (R.string.getting_track_info));
        progress.setIndeterminate (true);
        // Cancelling the progress dialog cancels the running task and clears pendingItem, so
        // showTrackInfo is not reached for this request.
        progress.setOnCancelListener (new DialogInterface.OnCancelListener () {
          public void onCancel (DialogInterface dialog) {
            if (loadTask != null) {
              loadTask.cancel (true);
              loadTask = null;
              pendingItem = null;
              removeDialog (DIALOG_GETTING_TRACK_INFO);
            }
          }
        });

        break;
      }
      default : {
        dialog = super.onCreateDialog (id);
      }
    }

    return (dialog);
  }

  /**
   * The framework calls this on every showDialog. For track info, each section's heading, divider
   * and text show only when its field is non-empty.
   */
  @Override
  protected void onPrepareDialog (int id, Dialog dialog) {
    super.onPrepareDialog (id, dialog);

    switch (id) {
      case DIALOG_TRACK_INFO : {
        if (showingTrackInfo) {

          if (trackInfoView != null) {
            TextView titleText = (TextView)trackInfoView.findViewById (R.id.title_text);
            if (titleText != null) {
              if (trackInfoTitle != null && trackInfoTitle.length () > 0) {
                titleText.setText (trackInfoTitle);
              } else {
                titleText.setText (getString (R.string.track_has_no_title));
              }
            }

            View heading;
            View line;
            TextView contentView;

            heading = trackInfoView.findViewById (R.id.artist_heading);
            line = trackInfoView.findViewById (R.id.artist_line);
            contentView = (TextView)trackInfoView.findViewById (R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length () > 0) {
              if (heading != null) {
                heading.setVisibility (View.VISIBLE);
              }
              if (line != null) {
                line.setVisibility (View.VISIBLE);
              }
              if (contentView != null) {
                contentView.setText (trackInfoArtist);
                contentView.setVisibility (View.VISIBLE);
              }
            } else {
              // Hide empty data
              if (heading != null) {
                heading.setVisibility (View.GONE);
              }
              if (line != null) {
                line.setVisibility (View.GONE);
              }
              if (contentView != null) {
                contentView.setVisibility (View.GONE);
              }
            }

            heading = trackInfoView.findViewById (R.id.album_heading);
            line = trackInfoView.findViewById (R.id.album_line);
            contentView = (TextView)trackInfoView.findViewById (R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length () > 0) {
              if (heading != null) {
                heading.setVisibility (View.VISIBLE);
              }
              if (line != null) {
                line.setVisibility (View.VISIBLE);
              }
              if (contentView != null) {
                contentView.setText (trackInfoAlbum);
                contentView.setVisibility (View.VISIBLE);
              }
            } else {
              // Hide empty data
              if (heading != null) {
                heading.setVisibility (View.GONE);
              }
              if (line != null) {
                line.setVisibility (View.GONE);
              }
              if (contentView != null) {
                contentView.setVisibility (View.GONE);
              }
            }

            heading = trackInfoView.findViewById (R.id.year_heading);
            line = trackInfoView.findViewById (R.id.year_line);
            contentView = (TextView)trackInfoView.findViewById (R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length () > 0) {
              if (heading != null) {
                heading.setVisibility (View.VISIBLE);
              }
              if (line != null) {
                line.setVisibility (View.VISIBLE);
              }
              if (contentView != null) {
                contentView.setText (trackInfoYear);
                contentView.setVisibility (View.VISIBLE);
              }
            } else {
              // Hide empty data
              if (heading != null) {
                heading.setVisibility (View.GONE);
              }
              if (line != null) {
                line.setVisibility (View.GONE);
              }
              if (contentView != null) {
                contentView.setVisibility (View.GONE);
              }
            }

            heading = trackInfoView.findViewById (R.id.shoutcast_heading);
            line = trackInfoView.findViewById (R.id.shoutcast_line);
            contentView = (TextView)trackInfoView.findViewById (R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length () > 0) {
              if (heading != null) {
                heading.setVisibility (View.VISIBLE);
              }
              if (line != null) {
                line.setVisibility (View.VISIBLE);
              }
              if (contentView != null) {
                contentView.setText (trackInfoShoutcast);
                contentView.setVisibility (View.VISIBLE);
              }
            } else {
              // Hide empty data
              if (heading != null) {
                heading.setVisibility (View.GONE);
              }
              if (line != null) {
                line.setVisibility (View.GONE);
              }
              if (contentView != null) {
                contentView.setVisibility (View.GONE);
              }
            }

            heading = trackInfoView.findViewById (R.id.description_heading);
            line = trackInfoView.findViewById (R.id.description_line);
            contentView = (TextView)trackInfoView.findViewById (R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length () > 0) {
              if (heading != null) {
                heading.setVisibility (View.VISIBLE);
              }
              if (line != null) {
                line.setVisibility (View.VISIBLE);
              }
              if (contentView != null) {
                contentView.setText (trackInfoDescription);
                contentView.setVisibility (View.VISIBLE);

                // Restore the scrolling
                final ScrollView scroll = (ScrollView)trackInfoView.findViewById (R.id.scrollview);
                // Scrolling is posted so it runs after layout; otherwise the ScrollView has no
                // height to scroll within.
                if (scroll != null) {
                  scroll.post (new Runnable () {
                    public void run () {
                      scroll.scrollTo (0, trackInfoScrollY);
                    }
                  });
                }
              }
            } else {
              // Hide empty data
              if (heading != null) {
                heading.setVisibility (View.GONE);
              }
              if (line != null) {
                line.setVisibility (View.GONE);
              }
              if (contentView != null) {
                contentView.setVisibility (View.GONE);
              }
            }
          }
        }

        break;
      }
      case DIALOG_GETTING_TRACK_INFO : {
        final AudioItem infoItem = pendingItem;

        if (infoItem != null) {

          // Only live streams fetch stream metadata, and only when their URL differs from
          // lastFailedUrl. Files and assets go through the metadata tasks, whose listener always
          // shows the dialog with empty metadata.
          if (infoItem.source.isLiveStream ()) {
            if (hasNewMetadata (infoItem.uri)) {
              pendingItem = infoItem;

              final AudioLoader.Listener listener = new Audio276253MetadataListener (this, infoItem);

              TrackInfoFetchTask urlLoader = new TrackInfoFetchTask (listener);
              loadTask = urlLoader;
              urlLoader.execute (infoItem.uri);
            } else {
              showTrackInfo (infoItem, LoadResult.empty ());
            }
          } else {
            // Files and assets use the track-info listener. An asset is opened from the asset
            // manager, under the playlist folder when one is set; other items pass their URI to
            // the local task.
            pendingItem = infoItem;

            final TrackInfoListener listener = new Audio276253TrackInfoListener (this, infoItem);

            if (infoItem.isAsset ()) {
              AssetTrackInfoTask task = new AssetTrackInfoTask (listener);
              loadTask = task;
              try {
                String assetPath = infoItem.uri;
                String audioFolder = playlist != null ? playlist.folder : null;

                if (audioFolder != null && "".equals (audioFolder) == false) {
                  assetPath = audioFolder + "/" + assetPath;
                }

                // An asset that fails to open clears the pending state and removes the progress
                // dialog, which stays open otherwise.
                task.execute (getAssets ().openFd (assetPath));
              } catch (IOException e) {
                e.printStackTrace ();
                loadTask = null;
                pendingItem = null;

                if (handler != null) {
                  handler.post (new Runnable () {
                    public void run () {
                      removeDialog (DIALOG_GETTING_TRACK_INFO);
                    }
                  });
                }
              }
            } else {
              LocalTrackInfoTask task = new LocalTrackInfoTask (listener);
              loadTask = task;
              task.execute (infoItem.uri);
            }
          }
        } else if (handler != null) {
          // With no pending item, for instance after it was cleared, the progress dialog is
          // removed and an error toast is shown.
          handler.post (new Runnable () {
            public void run () {
              removeDialog (DIALOG_GETTING_TRACK_INFO);
              Toast
                .makeText
                  (Audio276253.this,
                   getString (R.string.error_no_playlist),
                   Toast.LENGTH_LONG)
                .show ();
            }
          });
        }
        break;
      }
      default : {
        break;
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu (Menu menu) {
    MenuInflater inflater = getMenuInflater ();
    inflater.inflate (R.menu.audio_list_options_menu, menu);

    // The share item stays only when shareInMenu is set. The refresh item stays only for
    // expandable playlists, and a spinner request made before the menu existed is carried out
    // here.
    if (shareInMenu) {
      MenuItem shareItem = menu.findItem (R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon (R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem (R.id.share);
    }

    if (needRefresh) {
      refreshItem = menu.findItem (R.id.refresh);
      if (startProgress) {
        showRefresh ();
      }
    } else {
      refreshItem = null;
      menu.removeItem (R.id.refresh);
    }

    return (super.onCreateOptionsMenu (inflater, menu, false));
  }

  @Override
  public boolean onOptionsItemSelected (MenuItem item) {
    boolean handled = false;

    switch (item.getItemId ()) {
      // The scroll position is saved first, so refreshList can restore it after the re-expanded
      // list arrives.
      case R.id.refresh : {
        savePosition ();

        expandPlaylist ();

        getEventName ();
        getActivityTitleForAnalytics ();

        handled = true;
        break;
      }
      case R.id.share : {

        String listeningText = "";

        // Prefers the service's now-playing text, skipping the no_track placeholder, plus the URI
        // of a remote item. Otherwise it uses the playlist's current item; with no text, a default
        // name is used.
        if (audioService != null && audioService.hasTrack ()) {
          String title = audioService.getNowPlayingText ();
          if (title != null && title.length () > 0 &&
            title.equals (getString (R.string.no_track)) == false) {

            listeningText = getString (R.string.listening_to, title);
          }

          AudioItem currentItem = audioService.getCurrentItem ();
          if (currentItem != null && currentItem.isRemote ()) {
            if (listeningText.length () > 0) {
              listeningText += " ";
            }

            listeningText += currentItem.uri;
          }
        } else if (playlist != null) {
          int current = playlist.getCurrentIndex ();
          if (current != -1) {
            listeningText = buildListeningText (playlist.getCurrentItem ());
          }
        }

        if (listeningText.length () == 0) {
          listeningText = getString (R.string.listening_to, DefaultNames.getName (this, defaultColor));
        }

        Intent superShareIntent = new Intent (Intent.ACTION_SEND);
        superShareIntent.setType ("text/plain");
        superShareIntent.putExtra (Intent.EXTRA_TEXT, listeningText);

        startActivity (superShareIntent);

        handled = true;
        break;
      }
      case R.id.stop : {
        if (audioService != null) {
          startService (new Intent (audioService.getStopAction (),
            null, this, audioService.getClass ()));
        }
        handled = true;
        break;
      }
      case R.id.goto_current_track : {
        Toast
          .makeText
            (this, R.string.no_current_track, Toast.LENGTH_LONG)
          .show ();

        handled = true;
        break;
      }
      case R.id.repeat_mode_all : {
        if (playlist != null) {
          setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        } else
          handled = false;

        break;
      }
      case R.id.repeat_mode_single : {
        if (playlist != null) {
          setRepeatMode (Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        } else
          handled = false;

        break;
      }
      case R.id.repeat_mode_off : {
        if (playlist != null) {
          setRepeatMode (Playlist.RepeatMode.OFF, null);
          handled = true;
        } else
          handled = false;

        break;
      }
      case R.id.shuffle_mode_on : {
        // handled stays false for the shuffle items, so they also reach the superclass.
        setShuffleMode (Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      }
      case R.id.shuffle_mode_off : {
        setShuffleMode (Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      }
    }

    if (!handled) {
      handled = super.onOptionsItemSelected (item);
    }

    return (handled);
  }

  @Override
  public boolean onPrepareOptionsMenu (Menu menu) {

    // Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
    // is shown.
    MenuItem mode = menu.findItem (R.id.shuffle_mode);
    if (mode != null) {
      SubMenu subMenu = mode.getSubMenu ();
      if (subMenu != null) {
        MenuItem modeItem;

        Playlist.ShuffleMode shuffle = getShuffleMode ();

        if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
          modeItem = subMenu.findItem (R.id.shuffle_mode_off);
        } else {
          modeItem = subMenu.findItem (R.id.shuffle_mode_on);
        }

        if (modeItem != null) {
          modeItem.setChecked (true);
        }
      }
    }

    mode = menu.findItem (R.id.repeat_mode);
    if (mode != null) {
      SubMenu subMenu = mode.getSubMenu ();
      if (subMenu != null) {
        MenuItem modeItem;

        Playlist.RepeatMode repeat = getRepeatMode ();

        switch (repeat) {
          case OFF : {
            modeItem = subMenu.findItem (R.id.repeat_mode_off);
            break;
          }
          case ONE_TRACK : {
            modeItem = subMenu.findItem (R.id.repeat_mode_single);
            break;
          }
          case ALL_TRACKS : {
            modeItem = subMenu.findItem (R.id.repeat_mode_all);
            break;
          }
          default : {
            modeItem = subMenu.findItem (R.id.repeat_mode_off);
            break;
          }
        }

        if (modeItem != null) {
          modeItem.setChecked (true);
        }
      }
    }

    return (super.onPrepareOptionsMenu (menu));
  }

  @Override
  public void onRequestPermissionsResult (int requestCode, String permissions[], int[] grantResults) {

    // The request code is the context-menu group, so a grant continues with the stored row
    // position. The pending pair is cleared whatever the outcome.
    switch (requestCode) {

      case CONTEXT_MENU_GROUP_PLAY_RINGTONE_ID : {
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

          setRingtone (pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case CONTEXT_MENU_GROUP_PLAY_NOTIFICATION_ID : {
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

          setRingtone (pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case CONTEXT_MENU_GROUP_PLAY_ALARM_ID : {
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

          setRingtone (pendingPermissionCode, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default : {
        super.onRequestPermissionsResult (requestCode, permissions, grantResults);
        break;
      }
    }

    pendingPermissionType = -1;
    pendingPermissionCode = -1;
  }

  @Override
  protected void onActivityResult (int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      // Check the write permission again in case they didn't flip the switch
      if (canWriteSettings ()) {
        if (pendingPermissionType != -1 && pendingPermissionCode != -1) {
          checkWritePermission (pendingPermissionType, pendingPermissionCode);
        }
      } else {
        pendingPermissionType = -1;
        pendingPermissionCode = -1;
      }
    }

    super.onActivityResult (requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed () {
    super.onBackPressed ();
  }

  @Override
  protected void onResume () {
    super.onResume ();
  }

  @Override
  protected void onPause () {
    // Saves the list position and playback state each time the activity leaves the foreground.
    super.onPause ();

    // Persist any list UI state
    savePosition ();

    retainingConfig = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance () {
    retainingConfig = true;
    return (super.onRetainCustomNonConfigurationInstance ());
  }

  @Override
  protected void onUserLeaveHint () {
  }

  @Override
  protected void onStart () {
    super.onStart ();

    playerType = PodcastPreferences.getDefaultPlayMode (this);

    // Binding starts the service if needed, and serviceBinding stops a second bind while one is
    // pending.
    if (serviceBound == false && serviceBinding == false) {
      serviceBinding = true;
      Intent intent =
        new Intent ("com.mivorio.dev662530.app757573.audio.action.START",
          null, this, AudioService.class);
      intent.putExtra ("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);

      bindService (intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // Receivers are created and registered only when absent, and onStop nulls them, so each
    // onStart registers them once.
    if (serviceReceiver == null) {
      IntentFilter audioFilter = new IntentFilter ("com.mivorio.dev662530.app757573.broadcast.STATE_CHANGED");
      audioFilter.addAction ("com.mivorio.dev662530.app757573.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction ("com.mivorio.dev662530.app757573.broadcast.POSITION_CHANGED");
      audioFilter.addAction ("com.mivorio.dev662530.app757573.broadcast.TRACK_CHANGED");
      audioFilter.addAction ("com.mivorio.dev662530.app757573.broadcast.ERROR");
      audioFilter.addCategory (Intent.CATEGORY_DEFAULT);

      serviceReceiver = new AudioServiceReceiver ();

      if (serviceReceiver != null) {
        registerAppReceiver (serviceReceiver, audioFilter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter setFilter = new IntentFilter ("com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_SET");
      setFilter.addAction ("com.mivorio.dev662530.app757573.SetRingtoneService.ERROR");
      setFilter.addCategory (Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver ();
      if (ringtoneReceiver != null) {
        registerAppReceiver (ringtoneReceiver, setFilter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter setFilter = new IntentFilter ("com.mivorio.dev662530.app757573.Audio276253.PlaylistManager.broadcast.PLAYLIST_LOADED");
      setFilter.addAction ("com.mivorio.dev662530.app757573.Audio276253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      setFilter.addAction ("com.mivorio.dev662530.app757573.Audio276253.PlaylistManager.broadcast.PLAYLIST_SAVED");
      setFilter.addAction ("com.mivorio.dev662530.app757573.Audio276253.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      setFilter.addAction ("com.mivorio.dev662530.app757573.Audio276253.PlaylistManager.broadcast.ERROR");
      setFilter.addCategory (Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver ();
      if (playlistReceiver != null) {
        registerAppReceiver (playlistReceiver, setFilter);
      }
    }


    // Refreshes the seek bar in case the service is already connected from an earlier bind.
    updateSeekBar ();
  }

  @Override
  protected void onStop () {
    super.onStop ();

    // Don't save if playlist manager is saving or expanding
    if (playlistExpandable && !Audio276253_PlaylistManager.isSavingOrExpanding (this)) {
      savePlaylist ();
    }

    // Cancelling keeps onPostExecute from touching rows after the activity stops.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel (true);
      cacheSyncTask = null;
    }

    // The blinker is started again by onServiceConnected when the service is still paused.
    if (blinker != null) {
      blinker.stop ();
      if (currentTimeView != null) {
        currentTimeView.setVisibility (View.VISIBLE);
      }
    }

    // A bind still under way is undone too, so the next onStart binds again.
    if (serviceBound || serviceBinding) {
      unbindService (playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (serviceReceiver != null) {
      unregisterReceiver (serviceReceiver);
      serviceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      unregisterReceiver (ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      unregisterReceiver (playlistReceiver);
      playlistReceiver = null;
    }

    // Dropping the cached views makes the next onStart and updateSeekBar look them up again.
    titleView = null;
    seekBar = null;

    hideRefresh ();
  }

  @Override
  protected void onDestroy () {
    super.onDestroy ();

    // Cancels any metadata fetch and drops the service reference, so the task cannot act on a
    // destroyed activity.
    if (loadTask != null) {
      loadTask.cancel (true);
      loadTask = null;
    }

    pendingItem = null;
    audioService = null;
  }

  @Override
  public void onSaveInstanceState (Bundle savedState) {
    super.onSaveInstanceState (savedState);

    if (pendingItem != null) {
      savedState.putParcelable (KEY_GETTING_TRACK_INFO, pendingItem);
    }

    savedState.putString (KEY_LAST_BAD_7_HTML, lastFailedUrl);

    savedState.putBoolean (KEY_SHOWING_TRACK_INFO, showingTrackInfo);
    // The scroll offset is read from the live dialog view only while the dialog shows; otherwise
    // the last stored value is saved.
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View scroll = trackInfoView.findViewById (R.id.scrollview);
        if (scroll != null) {
          trackInfoScrollY = scroll.getScrollY ();

          savedState.putInt (KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
        }
      }
    }

    savedState.putString (KEY_TRACK_INFO_TITLE, trackInfoTitle);
    savedState.putString (KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
    savedState.putString (KEY_TRACK_INFO_ARTIST, trackInfoArtist);
    savedState.putString (KEY_TRACK_INFO_YEAR, trackInfoYear);
    savedState.putString (KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    savedState.putString (KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

    savedState.putBoolean (KEY_SHOW_REFRESH_ACTION_ITEM, startProgress);
    savedState.putBoolean (KEY_REFRESH_ACTION_ITEM_NEEDED, needRefresh);
    savedState.putBoolean (KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    savedState.putString (KEY_STATUS_TEXT, statusText);
  }

  @Override
  protected void onRestart () {
    super.onRestart ();

    // Only expandable playlists react. An EXPANDED status re-expands from resources, and a SAVED
    // status reloads the file with the one-day maximum age.
    if (playlistExpandable) {
      AdManager.refresh ();

      PlaylistStatus status = Audio276253_PlaylistManager.getStatus (this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist ();

      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist (24 * 3600 * 1000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState (Bundle savedState) {
    super.onRestoreInstanceState (savedState);
  }

  @Override
  protected boolean getHandleCustomWindowColor () {
    return (false);
  }

  /**
   * Supplies the layout for the base activity to install.
   */
  @Override
  protected void setContentView () {
    setContentView (R.layout.audio_main);
  }

  @Override
  public String[] getParentClassNamesArray () {
    return (getResources ().getStringArray (R.array.activity_000_classes));
  }

  /**
   * Asks the shared parentLookup whether the parent is reachable, passing "material" as given.
   */
  @Override
  protected boolean isParentReachable () {
    return (parentLookup.isReachable (this, "material"));
  }

  @Override
  protected boolean isDetailActivity () {
    return (false);
  }

  @Override
  protected String getActivityTitleForAnalytics () {
    return (getString (R.string.Audio276253_activity_title));
  }

  @Override
  protected String getActivityTypeForAnalytics () {
    return ("Audio");
  }

  @Override
  protected boolean isToolbarEnabled () {
    return (true);
  }
}
