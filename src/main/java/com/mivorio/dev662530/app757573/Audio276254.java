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
 * Acts as the click listener for the control buttons and as the adapter's item-click and
 * context-menu callback; updateAdapter passes this instance to PlaylistAdapter three times for
 * those roles.
 */
public class Audio276254 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Broadcast actions sent by the playback service; onStart registers all five on one
     * AudioServiceReceiver, and that receiver drops each of them unless the service is playing
     * this screen's playlist.
     */
    private static final String ACTION_BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev662530.app757573.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_BROADCAST_POSITION_CHANGED = "com.mivorio.dev662530.app757573.broadcast.POSITION_CHANGED";
    private static final String ACTION_BROADCAST_STATE_CHANGED = "com.mivorio.dev662530.app757573.broadcast.STATE_CHANGED";
    private static final String ACTION_BROADCAST_TRACK_CHANGED = "com.mivorio.dev662530.app757573.broadcast.TRACK_CHANGED";
    private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev662530.app757573.broadcast.ERROR";

    private static boolean trackingEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static final MivorioActivity.ParentLookup parentChecker = new MivorioActivity.ParentLookup();

    /**
     * Intent extra keys. EXTRA_TRACK_INDEX and EXTRA_PLAYER_TYPE go out to the playback service,
     * EXTRA_FROM_URI and EXTRA_AUTOPLAY go to the cache service, and the others are read from
     * incoming broadcasts.
     */
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev662530.app757573.extra.ERROR_MESSAGE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev662530.app757573.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev662530.app757573.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev662530.app757573.extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = "com.mivorio.dev662530.app757573.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev662530.app757573.extra.SEEK_POSITION";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev662530.app757573.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev662530.app757573.extra.AUTOPLAY";

    /**
     * Action of the intent used in onStart to bind the playback service; playTrack and onClick
     * start the service with the action the service itself returns instead.
     */
    private static final String ACTION_AUDIO_START = "com.mivorio.dev662530.app757573.audio.action.START";
    /**
     * Used only when the cache service is not bound; when it is bound, the same work is done by
     * calling it directly.
     */
    private static final String ACTION_CACHE_DOWNLOAD = "com.mivorio.dev662530.app757573.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "com.mivorio.dev662530.app757573.AudioCache.action.DELETE";

    /**
     * Results broadcast by the ringtone service after setRingtoneForType starts it, plus the extra
     * keys that carry the item, its folder and the RingtoneManager type.
     */
    private static final String RINGTONE_SET = "com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR = "com.mivorio.dev662530.app757573.SetRingtoneService.ERROR";
    private static final String RINGTONE_EXTRA_AUDIO_ITEM = "com.mivorio.dev662530.app757573.SetRingtoneService.AUDIO_ITEM";
    private static final String RINGTONE_EXTRA_AUDIO_FOLDER = "com.mivorio.dev662530.app757573.SetRingtoneService.AUDIO_FOLDER";
    private static final String RINGTONE_EXTRA_RINGTONE_TYPE = "com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Commands sent to the playlist manager service and the broadcasts it answers with;
     * PlaylistManagerReceiver handles the answers.
     */
    private static final String PLAYLIST_ACTION_LOAD = "com.mivorio.dev662530.app757573.Audio276254.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_ACTION_EXPAND = "com.mivorio.dev662530.app757573.Audio276254.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_ACTION_SAVE = "com.mivorio.dev662530.app757573.Audio276254.PlaylistManager.action.SAVE";
    private static final String PLAYLIST_LOADED = "com.mivorio.dev662530.app757573.Audio276254.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev662530.app757573.Audio276254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = "com.mivorio.dev662530.app757573.Audio276254.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = "com.mivorio.dev662530.app757573.Audio276254.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR = "com.mivorio.dev662530.app757573.Audio276254.PlaylistManager.broadcast.ERROR";
    /**
     * Extras of the playlist manager commands. FILES, TITLES, DESCRIPTIONS and TRACK_TYPES carry
     * resource array ids rather than data, and MAX_AGE is in milliseconds.
     */
    private static final String PLAYLIST_EXTRA_FILENAME = "com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_EXTRA_MAX_AGE = "com.mivorio.dev662530.app757573.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_EXTRA_FILES_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_EXTRA_TITLES_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev662530.app757573.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_EXTRA_STATUS = "com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS";

    /**
     * Keys inside the shared preferences file that getShuffleMode, setShuffleMode, getRepeatMode
     * and setRepeatMode all open by the same name, so the chosen modes outlive the screen.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Id given to every playlist this screen builds, both in expandPlaylist and in the
     * non-expandable path of onCreate.
     */
    private static final String PLAYLIST_KEY = "Audio276254/playlist_757573_662530_276254";
    /**
     * Single file name used for load, save and expand requests, so all three act on the same
     * stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio276254_playlist.json";
    /**
     * Passed to the cache service's requestSave as soon as the cache connection is made.
     */
    private static final String CACHE_FILENAME = "Audio276254_cache.dat";

    /**
     * Context-menu group ids; onContextItemSelected chooses its action from the group and reads
     * the playlist position from the item id.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_CACHE_DOWNLOAD = 12;
    private static final int GROUP_CACHE_CANCEL = 13;
    private static final int GROUP_CACHE_DELETE = 19;

    /**
     * Request code for the system write-settings screen, read back in onActivityResult; it is kept
     * apart from the runtime permission codes below, which arrive in onRequestPermissionsResult.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    /**
     * Each value is stored in pendingRequestCode and also sent as the runtime permission request
     * code, so onRequestPermissionsResult maps it back to a RingtoneManager type.
     */
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_ALARM = 3;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Set only from a swatch color that is not -1, and applied as the background of the music
     * controls.
     */
    private int toolbarColor;
    /**
     * Both start at the same value and are replaced by applyColorTheme; the indicators use
     * inactiveColor when a mode is off and activeColor when it is on.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, saved in
     * onSaveInstanceState, and compared with the no_track string to decide whether a title should
     * be cleared.
     */
    private String statusText;
    /**
     * Passed to DefaultNames.getName when no share text could be built.
     */
    int fallbackTrackIndex = -1;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; it stays set after
     * onServiceDisconnected, so serviceBound is the flag for a live connection.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set only by cacheConnection; while it is null, cache actions fall back to intents sent to
     * AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop so that a running scan stops with the screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Item whose track info is being fetched. It is set before showDialog(DIALOG_PROGRESS), saved
     * across recreation, and cleared by showTrackInfo or by a cancel.
     */
    AudioItem pendingTrackItem;
    /**
     * Loader that is running for pendingTrackItem; the progress dialog's cancel listener and
     * onDestroy cancel it.
     */
    TrackInfoTask pendingTrackTask;

    /**
     * True when the resource tracks must be expanded by the playlist manager; it decides whether
     * onStop saves and whether onRestart syncs again.
     */
    private boolean playlistExpandable;
    /**
     * Playlist this screen shows. It is replaced when the manager loads or expands, and by the
     * service's own instance when both hold the same playlist.
     */
    private Playlist playlist;
    /**
     * When true, the next updateAdapter or service connection plays track 0; onCreate resets it to
     * false.
     */
    private boolean needsRefresh;
    private CacheSession cacheSession;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * serviceBinding becomes true when bindService is called and serviceBound when the connection
     * arrives; onStop unbinds if either is set, and onStart binds only when both are false, so
     * binding never happens twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = false;
    /**
     * When true, onCreateOptionsMenu keeps the share item in the toolbar with an icon; otherwise
     * it removes it.
     */
    private boolean shareActionEnabled = false;
    /**
     * Flipped on each blinkController tick to toggle the current-time label between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed, so its posts run on the UI thread; showTrackInfo
     * and the progress dialog code use it to reach the views from loader callbacks.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    private boolean retainedInstance;
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was asked for before the options menu existed;
     * onCreateOptionsMenu acts on it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh menu item in the menu; it is set for expandable playlists and carried
     * across recreation.
     */
    private boolean needRefreshAction;

    /**
     * State of the track-info dialog, saved in onSaveInstanceState and restored in onCreate so
     * that a recreated dialog shows the same text and scroll offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * Read by differsFromLastBadHtml; a live-stream URI equal to it skips the remote fetch. It is
     * volatile because it may be read off the UI thread.
     */
    volatile String lastFailedUrl;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * pendingRequestCode holds a REQUEST_CODE_* value and pendingRequestType holds the playlist
     * index, for the duration of a permission round trip; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    /**
     * Created once and reused, so each showToast replaces the text of the same toast.
     */
    private Toast toast = null;

    /**
     * Reset in onStart from the default play mode preference.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Handles the connection to the playback service: it takes the service instance out of the
     * binder, then reconciles the service's playlist with this screen's playlist.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Syncs the seek bar, times and buttons with whatever the service is already doing,
            // before any playlist changes below.
            updateSeekBar();

            // The blink runs only during playback, so a service that is already paused shows a
            // steady time label.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.stop();
                }
            }

            // If the service has no tracks, it gets this playlist without autoplay. If it holds
            // the same playlist, this screen adopts the service's instance so both share one
            // current index and state. A different playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // The adapter must point at the adopted instance too, or the rows would
                        // keep showing the old object's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                if (needsRefresh) {
                    playTrack(0);
                    needsRefresh = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; audioService still refers to the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Asks the cache service to save its state to CACHE_FILENAME straight after
            // connecting.
            cacheService.requestSave(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Drops the session along with the connection so it is not used against a service that
            // has gone.
            cacheSession = null;
        }
    };

    // Toggles the visibility of the current time on each tick
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips blinkVisible after applying it, so the label alternates on every
            // tick; nothing happens until the current-time view has been found.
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
     * Started by updateSeekBar with a 1000 ms delay. Each run moves the seek bar and current time
     * to the service position, then posts itself again only while the service is still playing, so
     * the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none yet; the label then shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds "title (artist, album, year)" from only the parts present. For example, title
     * "Intro", artist "Band", album "Live" and no year gives "Intro (Band, Live)". With showsUrl()
     * the URI follows after a space. Without a title the URI alone is used, or an empty string
     * when the URI is null or empty. A non-empty result is wrapped in R.string.listening_to; an
     * empty one, as for a null item, is returned empty.
     */
    private String describeTrack(AudioItem item) {
        String text = "";

        if (item != null) {
            String artist;
            String album;
            String year;
            boolean hasArtist = false;
            boolean hasAlbum = false;
            boolean hasYear = false;

            text = item.title;
            if ((text != null) && (text.length() > 0)) {
                artist = item.artist;
                album = item.album;
                year = item.year;

                hasArtist = (artist != null) && (artist.length() > 0);
                hasAlbum = (album != null) && (album.length() > 0);
                hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }

                // Only remote items get their URI appended; text cannot be empty at this point
                // because the title was not empty.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // Without a title, the URI alone describes the track; a null URI becomes an empty
                // string so the length test below is safe.
                text = item.uri;
                if ((text == null) || (text.length() == 0)) {
                    text = "";
                } else {
                    text = item.uri;
                }
            }
        }
        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Receives the playback service broadcasts registered in onStart and turns them into updates
     * of the seek bar, labels, buttons and list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about a different playlist are ignored so that another screen's playback
            // cannot move these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if (ACTION_BROADCAST_STATE_CHANGED.equals(action)) {
                // A missing EXTRA_STATE, or one that is not a PlaybackState name, is ignored.
                String stateString = intent.getStringExtra(EXTRA_STATE);
                int playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                if (stateString == null) {
                    return;
                }
                AudioService.PlaybackState state;
                try {
                    state = AudioService.PlaybackState.valueOf(stateString);
                } catch (IllegalArgumentException e) {
                    return;
                }
                switch (state) {
                    // onStop sets seekBar to null, so it is looked up again here; a stop also
                    // clears a stale title, but keeps the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinkController != null) && (currentTimeView != null)) {
                            blinkController.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // While a track is preparing, the title comes from the service and the pause
                    // button is shown before any position is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((blinkController != null) && (currentTimeView != null)) {
                            blinkController.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // updateSeekBar also restarts progressUpdater when the service reports that it
                    // is playing.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if ((blinkController != null) && (currentTimeView != null)) {
                            blinkController.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.stop();
                        }
                        break;
                }
                // Redraws every row because the state shown per row depends on the service state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (ACTION_BROADCAST_POSITION_CHANGED.equals(action)) {
                // Nothing moves until updateSeekBar has found the seek bar; a missing position
                // extra counts as 0.
                if (seekBar != null) {
                    int pos = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if (ACTION_BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String nowPlaying = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // A non-empty text is dropped when the service is stopped and a real title is
                // already shown, so a stopped player does not bring back old text; an empty or
                // missing text becomes the no_track string.
                if ((nowPlaying != null) && (nowPlaying.length() != 0)) {
                    if ((audioService != null) &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if (ACTION_BROADCAST_TRACK_CHANGED.equals(action)) {
            } else if (ACTION_BROADCAST_ERROR.equals(action)) {
                // A missing error message leaves the title unchanged.
                String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Registered in onStart for the two ringtone result broadcasts and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (RINGTONE_SET.equals(action)) {
            } else if (RINGTONE_ERROR.equals(action)) {
            }
        }
    }

    /**
     * Handles answers from the playlist manager: loaded or expanded playlists replace the shown
     * one, a failed load triggers an expansion, and an expand error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (PLAYLIST_LOADED.equals(action)) {
                // Worked out before playlist is replaced, because it compares the service's
                // playlist with the old one; a service without a playlist also counts as matching.
                boolean serviceSameAsMe = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist)));
                // Shuffle and repeat modes come from the preferences and overwrite the ones stored
                // in the loaded playlist, so the user's last choice wins.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio276254_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track and state into the new playlist before
                    // the adapter and the service are given it.
                    transferPlaybackState(playlist);
                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded playlist is written back through the manager; the expanded
                    // branch below does not do this.
                    savePlaylist();
                    if (serviceSameAsMe) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.stop();
                            }
                        }
                    }
                }
            } else if (PLAYLIST_NOT_LOADED.equals(action)) {
                // Nothing could be loaded, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED.equals(action)) {
                // Same steps as the loaded branch, except that nothing is saved here, since
                // expandPlaylist already asks the manager to save after expanding.
                boolean serviceSameAsMe = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio276254_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    transferPlaybackState(playlist);
                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceSameAsMe) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when the manager had no playlist, so the refresh progress always stops
                // after an expansion ends.
                hideRefreshButton();
            } else if (PLAYLIST_SAVED.equals(action)) {
            } else if (PLAYLIST_ERROR.equals(action)) {
                String status = intent.getStringExtra(PLAYLIST_EXTRA_STATUS);
                if (status != null) {
                    // A status that is not a PlaylistStatus name is ignored. Only
                    // ERROR_EXPANDING hides the refresh progress; other errors leave it as it is.
                    PlaylistStatus playlistStatus;
                    try {
                        playlistStatus = PlaylistStatus.valueOf(status);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;

                        default:
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Checks the cache entries of every playlist item off the UI thread: complete entries whose
     * file is gone are marked incomplete, queued items are downloaded when auto-download is on,
     * and the playing item's cache state follows the service.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, because doInBackground reads the playlist and both
         * services through it.
         */
        Audio276254 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean changed = false;

            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    // isPlaying is true only when the service holds this playlist; otherwise an
                    // empty item stands in so that no row matches as now playing.
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem nowPlaying = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {
                        // Checked before each item so that onStop's cancel ends the loop early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            boolean isNowPlaying = item.isSameAs(nowPlaying);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem entry = activity.cacheService.getItem(uri);

                                // A complete flag is trusted only if the cached file is still on
                                // disk.
                                if (entry.complete) {
                                    // Check to ensure the file still exists
                                    boolean exists = (activity.cacheService != null) &&
                                            (uri != null) && (uri.length() > 0) &&
                                            new File(activity.cacheService.getFilePath(uri)).exists();
                                    if (!exists) {
                                        activity.cacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                }

                                // Uses the state read before any change above. Queued items are
                                // downloaded only when auto-download is on and the item is
                                // downloadable and not a live stream; a PLAYING or STREAMING mark
                                // on anything other than the service's current item becomes
                                // STOPPED.
                                CacheItem.CacheState status = entry.state;
                                if (autoDownload && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))) {
                                    if (!isPlaying || !isNowPlaying) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Runs whether or not the item has a cache entry, and sets the current
                            // item to STREAMING, PLAYING or PAUSED from the service; a stopped
                            // service changes nothing.
                            if (isPlaying && isNowPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service is active, so check if there are any cache entries marked
                    // as complete that do not exist anymore and mark them as incomplete.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).complete) {
                                boolean exists = (activity.cacheService != null) &&
                                        (uri != null) && (uri.length() > 0) &&
                                        new File(activity.cacheService.getFilePath(uri)).exists();
                                if (!exists) {
                                    activity.cacheService.setComplete(uri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed into a Boolean, which onPostExecute casts back.
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread; the list is redrawn only if a state changed and the task was
            // not cancelled.
            Boolean changed = (Boolean)result;

            if ((!isCancelled()) && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Returns "audio_event": "Audio" lowercased plus the "_event" suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Transfers the service's current playback position and state to the new playlist
    private void transferPlaybackState(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // With the service holding a playlist, only the branch below may move the new
                // playlist's current index; either way the service's state is copied into it.
                Playlist.reset();

                // Don't mess with the new playlist if it's the same as the service playlist
                if (!servicePlaylist.contentEquals(playlist)) {
                    // Only carry over the service position if the old and new playlists are the same
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Starts from the service playlist's index. If that is -1 or points at a track
                    // other than the one the service plays, the service's current item is looked
                    // up in the new playlist, first as an item, then by URI. For example, with the
                    // service playing b.mp3 at index -1 and the new playlist holding b.mp3 at
                    // position 4 under the URI lookup, the index becomes 4.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if ((newIndex == -1) ||
                            (!AudioItem.isSameTrack(servicePlaylist.getItem(newIndex),
                                    audioService.getCurrentItem()))) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            newIndex = newPlaylist.indexOf(item);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index that stays -1 or is out of range leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Runs even when the service had no playlist, so it always ends up holding the new
            // one, rewound to start position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Moves the playlist's current index to position, then starts the service on that track.
     * Nothing starts when the adapter has no item there or the service is not known yet, although
     * the index has already moved.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                // The intent targets the service's own class with its play action, and the chosen
                // index travels as EXTRA_TRACK_INDEX.
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, position);
                startService(intent);
                // updateSeekBar sets the title from the service only while trackTitleView is null,
                // so clearing it here makes the next update show the new track's text.
                trackTitleView = null;
                // Binding along with starting lets this call also create the connection when none
                // exists yet.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * statusText is stored even when the view is missing, so the title survives until the view
     * exists and across recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The view is looked up lazily and cached; onStop does not clear it, unlike the seek bar and
     * title.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the row saved by savePlaylistPosition.
     */
    void updateAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio276254);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Read from the activity's own preferences, where savePlaylistPosition writes
                // listIndex; with nothing saved the list starts at row 0.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (needsRefresh && (playlist != null) && (audioService != null)) {
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                // Playback starts at track 0 only if the service is stopped, or is paused on
                // another playlist; a playing service is not interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                    playTrack(0);
                }
                needsRefresh = false;
            }
        }
    }

    /**
     * Takes the mode from the shared preferences, defaulting to OFF; the stored string must be a
     * RepeatMode name, because valueOf throws otherwise. The playlist, then the service, then OFF
     * are used only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app757573.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the service and the playlist, updates the indicator, and stores the name
     * with a synchronous commit so getRepeatMode reads it back straight away.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app757573.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        // The menu items pass null, so only the repeat button shows a toast.
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Works like getRepeatMode, with SEQUENTIAL as the default and PREF_PLAYLIST_MODE as the key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app757573.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Turning shuffle on reorders the local playlist and the service's playlist; turning it off
     * only changes their modes and keeps the current order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        Playlist asyncPlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            asyncPlaylist = audioService.getPlaylist();
        }
        if (asyncPlaylist != null) {
            asyncPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's copy is shuffled only when there is no local playlist or its order
                // differs from the local one, so when both already share the local order it is
                // kept.
                if ((playlist == null) || !asyncPlaylist.hasSameOrder(playlist)) {
                    asyncPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app757573.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Exactly one of the two buttons is visible; pause shows only while the service plays this
     * screen's playlist, so playback of another playlist shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE changes only the tint and keeps the current drawable; every other mode resets the
     * drawable and dims it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon, told
     * apart only by tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);

        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * False whenever the service or the playlist is missing; otherwise the result of
     * Playlist.isSameAs on the service's playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;

        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                result = playlist.isSameAs(servicePlaylist);
            }
        }
        return result;
    }

    /**
     * Before API 23 no runtime write-settings grant exists, so the check always passes there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE rules out
     * setting a ringtone.
     */
    private boolean hasTelephony() {
        final TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * so onCreateOptionsMenu shows it later.
     */
    private void showRefreshButton() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any pending request, so a menu created after this call does not show stale
     * progress.
     */
    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again each time because onStop clears it. The bar is enabled only
     * while the service plays this playlist, and its max, position, times and title are then read
     * from the service.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            {
                if ((audioService != null) && isPlayingCurrentPlaylist()) {
                    seekBar.setEnabled(true);
                    if (audioService.hasTrack()) {
                        // Max and progress share the unit that the service uses for its duration
                        // and position.
                        seekBar.setMax(audioService.getDuration());
                        if (trackTitleView == null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        int seekPos = audioService.getPosition();
                        if (seekPos != -1) {
                            seekBar.setProgress(seekPos);
                            setCurrentTimeText(TimeFormatter.format(seekPos));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                        int totalTime = audioService.getDuration();
                        if (totalTime != -1) {
                            setTotalTimeText(TimeFormatter.format(totalTime));
                        } else {
                            setTotalTimeText("0:00");
                        }
                        // Starts the one-second progress loop only during playback; a paused track
                        // keeps a still position.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    } else {
                        seekBar.setProgress(0);
                    }

                    // Only drags by the user count; the service seeks only while it still holds
                    // this playlist, but the label follows the drag in both cases.
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser && (audioService != null)) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });
                    updatePlayPauseButtons(audioService.isPlaying());
                } else {
                    seekBar.setEnabled(false);
                }
            }
        }
    }

    /**
     * True only for a non-null value that differs from lastFailedUrl; for example, lastFailedUrl
     * null and html "x" gives true, and a null html gives false.
     */
    private boolean differsFromLastBadHtml(String html) {
        return (html != null) && !html.equals(lastFailedUrl);
    }

    /**
     * type is a REQUEST_CODE_* value and index a playlist position. With storage permission
     * granted, the sound is set at once and the pending values are cleared; otherwise a rationale
     * dialog or a direct request follows, and onRequestPermissionsResult finishes the job with the
     * stored index.
     */
    private void startSetRingtone(int type, int index) {
        pendingRequestCode = type;
        pendingRequestType = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case REQUEST_CODE_RINGTONE:
                    setRingtoneForType(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_CODE_NOTIFICATION:
                    setRingtoneForType(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_CODE_ALARM:
                    setRingtoneForType(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored code, so the result maps back to the same
                                    // ringtone type.
                                    ActivityCompat.requestPermissions(Audio276254.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingRequestType = -1;
                                    break;

                                default:
                                    pendingRequestCode = -1;
                                    pendingRequestType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                        }
                    }
            );
        } else {
            // The type doubles as the request code, which onRequestPermissionsResult switches on.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        }
    }

    /**
     * Stores the pending request, then, after the user confirms, opens the system write-settings
     * screen for this package; onActivityResult picks the request up again when it returns.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRequestCode = type;
        pendingRequestType = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev662530.app757573"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                }
        );
    }

    /**
     * One listener serves both buttons, which are told apart by the which argument; dismissing
     * without a button goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen, a granted permission restarts the stored request,
        // which may then still ask for storage permission; a refusal drops it.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRequestType != -1)) {
                    startSetRingtone(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * For example, a ringtone request for row 7 arrives here with REQUEST_CODE_RINGTONE and
     * pendingRequestType 7 and calls setRingtoneForType(7, TYPE_RINGTONE). An empty grantResults,
     * as on a cancelled request, counts as refused.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForType(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_CODE_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForType(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CODE_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForType(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared on every path, including unrelated codes passed to super.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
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
     * Clears the pending fetch, then on the handler's thread closes the progress dialog, builds
     * the dialog texts from the item and the optional stream info, and opens the track-info
     * dialog.
     */
    void showTrackInfo(final AudioItem item, final LoadResult info) {
        pendingTrackTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    // LoadResult.empty() is compared by identity and stands for "no stream info",
                    // which leaves only the item's title.
                    if ((info != null) && (info != LoadResult.empty())) {
                        final String doubleNewLine = System.getProperty("line.separator");

                        // doubleNewLine holds one line separator, so two are added; a title "Live"
                        // with song "Song A" gives "Live", a blank line, then "Song A".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + doubleNewLine + doubleNewLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds the status block: online or offline, then current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = ((info.online != 0) ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + doubleNewLine +
                                        getString(R.string.metadata_current_listeners,
                                                info.currentListeners, info.uniqueListeners) + doubleNewLine +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + doubleNewLine +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + doubleNewLine +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always cleared here, so onPrepareDialog hides
                    // those three sections for every shown item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Opening the dialog triggers onPrepareDialog, which copies these fields into
                    // trackInfoView.
                    showDialog(DIALOG_TRACK_INFO);

                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each of the five sections (title, artist, album, year, stream status,
                // description) shows its heading, line and text only when its text is not empty,
                // and is otherwise removed from the layout with GONE.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            textView.setText(trackInfoTitle);
                        } else {
                            // A missing or empty title still shows the fixed no-title text instead
                            // of hiding the section.
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (!((trackInfoArtist == null) || (trackInfoArtist.length() == 0))) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (!((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0))) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (!((trackInfoYear == null) || (trackInfoYear.length() == 0))) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (!((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0))) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (!((trackInfoDescription == null) || (trackInfoDescription.length() == 0))) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it applies after layout; trackInfoScrollY is
                            // 0 for a new dialog and the saved offset after recreation.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_PROGRESS:
                // The item comes from the context menu, or from the saved state after recreation,
                // and picks one of three loaders: remote fetch for live streams, asset descriptor
                // for assets, and local file otherwise.
                final AudioItem infoItem = pendingTrackItem;
                if (infoItem != null) {
                    // For live streams the remote fetch runs only when the URI differs from
                    // lastFailedUrl; otherwise the dialog opens without stream info.
                    if (infoItem.source.isLiveStream()) {
                        // A live stream whose URI equals lastFailedUrl skips the fetch and opens
                        // the dialog without stream info.
                        if (differsFromLastBadHtml(infoItem.uri)) {
                            pendingTrackItem = infoItem;
                            AudioLoader.Listener listener = new TrackLoadListener(this, infoItem);
                            TrackInfoFetchTask fetchTask = new TrackInfoFetchTask(listener);
                            pendingTrackTask = fetchTask;
                            fetchTask.execute(infoItem.uri);
                        } else {
                            showTrackInfo(infoItem, LoadResult.empty());
                        }
                    } else {
                        pendingTrackItem = infoItem;
                        TrackInfoListener listener = new TrackInfoLoadedListener(this, infoItem);

                        if (infoItem.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                            pendingTrackTask = assetTask;
                            try {
                                String fileName = infoItem.uri;
                                // Asset paths are relative to the playlist folder when one is set;
                                // folder "tracks" and URI "a.mp3" open "tracks/a.mp3".
                                if ((playlist != null) && (playlist.folder != null) && !"".equals(playlist.folder)) {
                                    fileName = playlist.folder + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTrackTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new TrackInfoFallback(this, infoItem));
                                }
                            }
                        } else {
                            LocalTrackInfoTask localTask = new LocalTrackInfoTask(listener);
                            pendingTrackTask = localTask;
                            localTask.execute(infoItem.uri);
                        }
                    }
                } else {
                    // With no item to look up, the progress dialog closes through a posted
                    // runnable rather than during its own preparation.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated once per dialog creation; onPrepareDialog and onSaveInstanceState read
                // this same view.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog either way clears the flag, so it is not
                                // reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_PROGRESS:
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the loader and removes the dialog,
                        // so it is built again the next time; with no task running, the cancel
                        // does nothing more.
                        if (pendingTrackTask != null) {
                            pendingTrackTask.cancel(true);
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int swatchTextColor) {
        // -1 means no toolbar color was supplied, which leaves the controls' background unchanged;
        // the text color is applied in either case.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyColorTheme(swatchTextColor);
    }

    /**
     * With -1, activeColor becomes the contrast color of the toolbar theme's primary color.
     * inactiveColor starts equal to activeColor and is derived from the primary and active colors
     * when the theme attribute resolves, then the controls are tinted.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                activeColor = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, resId));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;

        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getPrimaryColor(this, resId), activeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            // The shuffle and repeat indicators start dimmed; updateShuffleIndicator and
            // updateRepeatIndicator retint them when a mode is on.
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play gives the service this playlist and starts it at the playlist's current index,
            // or 0 without a playlist; nothing happens before the service is known.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist it changes tracks itself; otherwise only
                // the local cursor moves and the rows are redrawn, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a live stream, and, for ringtones only, that the device has
     * telephony; only then does it start SetRingtoneService with the item, folder and type.
     */
    private void setRingtoneForType(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra(RINGTONE_EXTRA_AUDIO_ITEM, item);
                            intent.putExtra(RINGTONE_EXTRA_AUDIO_FOLDER, playlist.folder);
                            intent.putExtra(RINGTONE_EXTRA_RINGTONE_TYPE, type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here have names; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Publishes a playlist built with the current id and modes but without addTracks as the
     * manager's current one, then asks the manager to expand the resource arrays and save the
     * result; the answer arrives as PLAYLIST_EXPANDED or PLAYLIST_ERROR.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(PLAYLIST_ACTION_EXPAND,
                null, this.getApplicationContext(), Audio276254_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio276254_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(PLAYLIST_EXTRA_FILES_RES_ID, R.array.Audio276254_track_files);
        intent.putExtra(PLAYLIST_EXTRA_TITLES_RES_ID, R.array.Audio276254_track_titles);
        intent.putExtra(PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio276254_track_descriptions);
        intent.putExtra(PLAYLIST_EXTRA_TRACK_TYPES_RES_ID, R.array.Audio276254_track_types);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        showRefreshButton();
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver expand instead; maxAgeInMilliseconds bounds how old the stored playlist may be.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent intent = new Intent(PLAYLIST_ACTION_LOAD,
                null, this, Audio276254_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(PLAYLIST_EXTRA_MAX_AGE, maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the playlist is handed over through
     * setCurrentPlaylist first; swapping these steps could let the manager save whatever playlist
     * it held before.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(PLAYLIST_ACTION_SAVE,
                null, this, Audio276254_PlaylistManager.class);

        intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        Audio276254_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Saves the first fully visible row, with NO_POSITION stored as 0, and with a playlist also
     * its playback state and current index.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio276254_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio276254_activity_title);

        // Inflates the music controls into the stub; View.NO_ID keeps the inflated layout's own
        // id, and a failed inflation hides the stub.
        ViewStub playerStub = (ViewStub)findViewById(R.id.music_controls);
        if (playerStub != null) {
            playerStub.setLayoutResource(R.layout.music_controls);
            playerStub.setInflatedId(View.NO_ID);
            if (playerStub.inflate() == null) {
                playerStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The layout manager is also the one savePlaylistPosition and updateAdapter use to save
        // and restore the scroll row.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean fetchingInfo = false;

        if (savedInstanceState != null) {
            // fetchingInfo is true when the info dialog was open or a fetch was pending, and then
            // the playlist is loaded with a max age of 0 instead of 86400000 ms (24 hours).
            fetchingInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                fetchingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown straight away instead of waiting for the service.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsRefresh = false;
        // While the manager is already loading or expanding, no new request is sent; the flags are
        // restored and the progress shows again if an expansion is running.
        boolean expanding = Audio276254_PlaylistManager.isLoadingOrExpanding(this);
        if (!expanding) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio276254_track_types,
                    R.array.Audio276254_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || fetchingInfo ? 0L : 86400000L);
            } else {
                // A playlist that needs no expansion is built synchronously from the four resource
                // arrays and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_KEY;
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio276254_track_files,
                        R.array.Audio276254_track_titles,
                        R.array.Audio276254_track_descriptions,
                        R.array.Audio276254_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                updateAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio276254_track_types,
                        R.array.Audio276254_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio276254_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.showAd(this, contentAdLayout);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 derives the control colors from the toolbar theme until onToolbarSwatchReady supplies
        // a swatch color.
        applyColorTheme(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and progress asked for earlier
        // is shown now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels a running track-info fetch so its callback does not act on a destroyed screen.
        if (pendingTrackTask != null) {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        // Stopped here, not in onStop: onServiceConnected does not start it again.
        if (blinkController != null) {
            blinkController.stop();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int index = item.getItemId();
        if (index != RecyclerView.NO_POSITION) {
            int group = item.getGroupId();
            switch (group) {
                case GROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // Without the write-settings grant, the request goes first through the
                        // system settings screen and resumes in onActivityResult.
                        if (canWriteSettings()) {
                            startSetRingtone(REQUEST_CODE_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, index);
                        }
                    }
                    break;

                case GROUP_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            startSetRingtone(REQUEST_CODE_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION, index);
                        }
                    }
                    break;

                case GROUP_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            startSetRingtone(REQUEST_CODE_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_ALARM, index);
                        }
                    }
                    break;

                case GROUP_SHARE:
                    if (shareMenuEnabled) {
                        AudioItem pressedItem = null;
                        Intent i = null;

                        if (playlist != null) {
                            pressedItem = playlist.getItem(index);
                            if (pressedItem != null) {
                                String text = describeTrack(pressedItem);
                                // Falls back to the default track name when describeTrack gives an
                                // empty string.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, DefaultNames.getName(this, fallbackTrackIndex));
                                }
                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (i != null) {
                            startActivity(i);
                        }
                    }
                    break;

                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem pressedItem = playlist.getItem(index);
                        if (pressedItem != null) {
                            if (pressedItem.source.isLiveStream()) {
                            }
                            // The progress dialog's preparation starts the right loader for this
                            // item.
                            pendingTrackItem = pressedItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;

                case GROUP_CACHE_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem pressedItem = playlist.getItem(index);
                        if (pressedItem != null) {
                            // Live streams and items that cannot be downloaded are skipped; a
                            // bound cache service is called directly and otherwise the request
                            // goes by intent with autoplay on.
                            if (pressedItem.isDownloadable() && !pressedItem.source.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(pressedItem.uri, false, true);
                                } else {
                                    final Intent intent = new Intent(ACTION_CACHE_DOWNLOAD,
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(EXTRA_FROM_URI, pressedItem.uri);
                                    intent.putExtra(EXTRA_AUTOPLAY, true);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                case GROUP_CACHE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem pressedItem = playlist.getItem(index);
                        if (pressedItem != null) {
                            if (pressedItem.isDownloadable() && !pressedItem.source.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(pressedItem.uri, false, false);
                                } else {
                                    final Intent intent = new Intent(ACTION_CACHE_DOWNLOAD,
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(EXTRA_FROM_URI, pressedItem.uri);
                                    intent.putExtra(EXTRA_AUTOPLAY, false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case GROUP_CACHE_CANCEL:
                    // Cancelling a download needs the bound cache service; there is no intent
                    // fallback here.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem pressedItem = playlist.getItem(index);
                        if (pressedItem != null) {
                            cacheService.cancelDownload(pressedItem.uri);
                        }
                    }
                    break;

                case 14:
                    // Play the track
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    // Play the track
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause the track if it is the service's current one
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    // Stop the track if it is the service's current one
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 18:
                    // Rewind the track to the start
                    if ((audioService != null) && (playlist != null)) {
                        // For example, on the row the service is playing from this playlist, the
                        // service seeks to 0 and the cached progress is reset. On any other row
                        // only the cached progress is reset, and that needs a bound cache service;
                        // the list is redrawn only if something changed.
                        boolean changed;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case GROUP_CACHE_DELETE:
                    if (playlist != null) {
                        AudioItem pressedItem = playlist.getItem(index);
                        if (pressedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(pressedItem.uri);
                            } else {
                                final Intent intent = new Intent(ACTION_CACHE_DELETE,
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, pressedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Keys match those read in onCreate; the scroll offset is taken from the live view only while
     * the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Saves the scroll row before expanding, so the refreshed list can return to it.
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String text = "";

                // Builds the share text from the service's now-playing text plus the URI of a
                // remote item; without a service track it describes the playlist's current item,
                // and with neither it uses the default name.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != RecyclerView.NO_POSITION)) {
                    text = describeTrack(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, DefaultNames.getName(this, fallbackTrackIndex));
                }
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(i);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(final int position) {
        // Negative positions such as NO_POSITION are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each added item stores the position as its id; the ringtone entry also needs telephony,
        // and an invalid position gives an empty menu.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(GROUP_TRACK_INFO, position, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationMenuEnabled) {
                    menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmMenuEnabled) {
                    menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled) {
                    menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Persists the scroll row and current track every time the screen leaves the foreground.
        savePlaylistPosition();
        retainedInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return, an expandable playlist syncs with the manager's stored status: EXPANDED
        // expands again, and SAVED loads the stored file if it is under 86400000 ms old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio276254_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Binds only when neither bound nor binding, so repeated starts do not stack connections;
        // serviceBinding covers the gap until onServiceConnected.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(ACTION_AUDIO_START, null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once per start, and onStop unregisters it and
        // sets the field back to null.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_BROADCAST_STATE_CHANGED);
            filter.addAction(ACTION_BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(ACTION_BROADCAST_POSITION_CHANGED);
            filter.addAction(ACTION_BROADCAST_TRACK_CHANGED);
            filter.addAction(ACTION_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE_SET);
            filter.addAction(RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerAppReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED);
            filter.addAction(PLAYLIST_NOT_LOADED);
            filter.addAction(PLAYLIST_SAVED);
            filter.addAction(PLAYLIST_EXPANDED);
            filter.addAction(PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerAppReceiver(playlistManagerReceiver, filter);
            }
        }
        // Update views in case the service is still playing
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves only when the manager is not already saving or expanding, to avoid overlapping
        // writes of the same file.
        if (playlistExpandable) {
            if (!Audio276254_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds once the connection has arrived or a bind is under way, and clears both binding
        // flags so that the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // The seek bar and title view are looked up again after the next start; clearing
        // trackTitleView also lets updateSeekBar refresh the title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshButton();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
        // always reflects the preferences.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode != null) {
                    int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                            R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                    menuItem = submenu.findItem(itemId);
                    if (menuItem != null) {
                        menuItem.setChecked(true);
                    }
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                if (repeatMode != null) {
                    int itemId;
                    switch (repeatMode) {
                        case OFF:
                            itemId = R.id.repeat_mode_off;
                            break;

                        case ONE_TRACK:
                            itemId = R.id.repeat_mode_single;
                            break;

                        case ALL_TRACKS:
                            itemId = R.id.repeat_mode_all;
                            break;

                        default:
                            itemId = R.id.repeat_mode_off;
                            break;
                    }
                    menuItem = submenu.findItem(itemId);
                    if (menuItem != null) {
                        menuItem.setChecked(true);
                    }
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
}
