/*
 * Shows a fixed audio playlist in a list with play, pause, previous, next, shuffle, repeat and
 * seek controls, and runs playback in a bound AudioService. The playlist comes from one of two
 * paths. When it is not expandable, onCreate builds it straight from four resource arrays.
 * Otherwise, Audio276240_PlaylistManager is asked to load, expand or save it, and its results come
 * back as broadcasts to PlaylistManagerReceiver. Playback changes reach the screen through
 * AudioServiceReceiver. Binding and all three receivers are set up in onStart and released in
 * onStop, so every service callback arrives between those two calls. Shuffle and repeat choices
 * are kept in SharedPreferences and applied to both the local playlist and the service's copy. The
 * per-track context menu offers track info, sharing and setting a ringtone, notification or alarm
 * sound; the sound actions first pass a write-settings check and then a storage-permission check.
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
import android.content.SharedPreferences.Editor;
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

import com.mivorio.dev662530.app757573.CacheItem.CacheState;
import com.mivorio.dev662530.app757573.Playlist.RepeatMode;
import com.mivorio.dev662530.app757573.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Screen state is split between the playlist field, the bound AudioService and the saved instance
 * Bundle. Most UI methods re-check audioService and playlist for null, because either can be
 * missing while a bind or a playlist load is still in progress.
 */
public class Audio276240 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * The cache service is asked to save under this name as soon as it connects.
     */
    private static final String CACHE_FILENAME = "Audio276240_cache.dat";
    /**
     * Passed to the playlist manager on every load, save and expand request, so all three use the
     * same stored file.
     */
    private static final String PLAYLIST_FILENAME = "Audio276240_playlist.json";
    private static final String TAG = "Audio";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String SCROLL_POSITION = "listIndex";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATUS_TEXT = "StatusText";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String DEFAULT_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String DEFAULT_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Name of the SharedPreferences file that keeps the shuffle and repeat modes across launches.
     * It is separate from getPreferences(0), which keeps the scroll position and track index.
     */
    private static final String PREFS_FILENAME = "com.mivorio.dev662530.app757573.AudioActivity";
    /**
     * Used as the id of every PlaylistExpander built here, both in onCreate and in expandPlaylist.
     */
    private static final String KEY = "Audio276240/playlist_757573_662530_276240";
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000 = 86400000). It is used as the maximum age of a
     * saved playlist when loading.
     */
    private static final long DAY = 86400000L;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume the
     * ringtone flow.
     */
    private static final int SYSTEM_PERMISSION_REQUEST = 50;
    /**
     * Dialog ids for showDialog. onCreateDialog and onPrepareDialog switch on them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * The ACTION_ codes serve as context-menu group ids, and the menu item id carries the playlist
     * position. The values 1 to 3 are also passed as permission request codes, so
     * onRequestPermissionsResult can tell which kind of sound to set.
     */
    private static final int ACTION_PLAY = 14;
    private static final int ACTION_RESUME = 15;
    private static final int ACTION_STOP = 17;
    private static final int ACTION_RESET_PROGRESS = 18;
    private static final int ACTION_DELETE = 19;
    private static final int ACTION_SHARE = 4;
    private static final int ACTION_SET_ALARM_SOUND = 3;
    private static final int ACTION_SET_NOTIFICATION_SOUND = 2;
    private static final int ACTION_SET_RINGTONE = 1;
    private static final int ACTION_TRACK_INFO = 6;
    private static final int ACTION_PAUSE = 16;
    private static final int ACTION_CANCEL_DOWNLOAD = 13;
    private static final int ACTION_DOWNLOAD_AND_PLAY = 11;
    private static final int ACTION_DOWNLOAD = 12;
    private static boolean isFirstRun = true;
    /**
     * Static, so one lookup object is shared by every instance of this screen. isParentReachable
     * queries it.
     */
    private static MivorioActivity.ParentLookup parentReachabilityChecker = new MivorioActivity.ParentLookup();
    /**
     * Passed to DefaultNames.getName to build the fallback share text when a track yields no text.
     */
    int fallbackColor = -1;
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog. It is saved on rotation and restored by a posted
     * scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound becomes true only once onServiceConnected runs. bindRequested is true from the
     * bindService call onward, so onStop can unbind a connection that has not finished yet.
     */
    private boolean serviceBound;
    private boolean cacheBound;
    private boolean bindRequested;
    /**
     * These fields hold the track-info dialog contents between showTrackInfo and onPrepareDialog,
     * and across rotation through onSaveInstanceState.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The last text put in the track title view. It is saved across rotation and compared against
     * the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Both fields are -1 when no ringtone request is pending. Otherwise they hold the ACTION_SET_
     * code and the playlist position across the permission dialogs and the settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * The track whose info is being fetched. It is non-null from the menu choice until
     * showTrackInfo or a cancel, and it is saved in the Bundle so a restart knows a fetch was in
     * progress.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch task. The progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask pendingTrackInfoTask;
    private boolean retainedInstance;
    /**
     * A live-stream uri equal to this value is not fetched again; the dialog shows an empty result
     * instead. It is volatile and kept across rotation.
     */
    volatile String lastFailedUrl;
    /**
     * True when the track resources need the playlist manager to expand them. It controls loading
     * in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Asks refreshList or onServiceConnected to start track 0 once both a playlist and the service
     * are present. Both reset it after one use.
     */
    private boolean pendingAutoPlay;
    /**
     * refreshNeeded keeps the refresh item in the options menu. refreshAnimating records a request
     * to expand that item's action view that came before the menu existed.
     */
    private boolean refreshNeeded;
    private boolean refreshAnimating;
    private MenuItem refreshMenuItem;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Defaults used until applyThemeColors replaces them. normalColor marks an active state and
     * accentColor an inactive one on the control icons.
     */
    private int normalColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and which branches
     * onContextItemSelected and onCreateOptionsMenu act on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareTrackEnabled = false;
    private boolean shareMenuEnabled = false;
    /**
     * Flipped on every blink tick so the current-time text alternates between visible and
     * invisible.
     */
    private boolean currentTimeVisible = false;
    /**
     * Created when the activity is constructed, so posted runnables run on the UI thread. Dialog
     * removal and toasts are posted through it.
     */
    private final Handler mainHandler = new Handler();
    private CacheSession cacheSession;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private PlaybackCacheUpdateTask cacheUpdateTask;
    /**
     * Screen rotation read once in onCreate when a default display is available; stays -1
     * otherwise.
     */
    private int displayRotation = -1;
    private int toolbarColor;
    /**
     * Makes the elapsed-time text blink while playback is paused. It is started on the Paused
     * state and stopped on the Playing, Stopped and Preparing states and in onStop, each time with
     * the view set back to VISIBLE.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (currentTimeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                currentTimeVisible = !currentTimeVisible;
            }
        }
    });
    /**
     * Polls the service position once a second. It reposts itself only while the service reports
     * playing, so the loop ends on its own after pause or stop, and updateSeekBar starts it again
     * on the next play.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int pos = audioService.getPosition();
                // -1 means the service has no position, so the text resets to 0:00 instead of
                // being formatted.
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
    };
    /**
     * Runs when the playback service binds. It first refreshes the seek bar, then reconciles
     * playlists. If the service has none, it takes this screen's list without autoplay. If the
     * service already holds an equal list, this screen adopts the service's instance, so both
     * share one current index and playback state. A deferred autoplay then starts track 0.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A paused session that is still on this playlist resumes blinking after a rebind.
            // onStop stopped the blinking.
            if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    // The adapter is switched to the service's instance too; otherwise the rows
                    // would keep drawing the old object's current index.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Keeps a reference to the cache service. Disconnecting drops cacheSession along with the
     * bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.requestSave(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * True only when the cache service is bound, the uri is non-empty and a file exists at the
     * path the service gives for that uri. Example: with the service unbound it returns false
     * without touching the disk.
     */
    private boolean isCachedFile(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen in this order: controls, list, restored state, then the playlist. The
     * playlist step needs the recycler and its layout manager, because refreshList is called
     * directly on the non-expandable path.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio276240_activity_title);

        // The controls come from a ViewStub. NO_ID as the inflated id lets the inflated layout
        // keep its own view ids, which the findViewById calls below depend on.
        ViewStub controlStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);
            View controlsView = controlStub.inflate();
            if (controlsView == null) {
                controlStub.setVisibility(View.GONE);
            }
        }
        // Each button lookup is done once and kept in a field. updatePlayPauseButtons reuses the
        // same lazy pattern.
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler is used without a null check, so the audio_main layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean gettingTrackInfo = false;
        // Restores the dialog, title and refresh state from before the restart. A non-null
        // pendingTrackItem means a fetch was in progress, which later forces the playlist to be
        // reloaded with a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastFailedUrl = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        pendingAutoPlay = false;
        // If the manager is already loading, a load is not started again; its broadcast will
        // deliver the playlist.
        if (!Audio276240_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio276240_track_types, R.array.Audio276240_track_files);
            // An expandable list is loaded asynchronously. Until PLAYLIST_LOADED or
            // PLAYLIST_NOT_LOADED arrives, playlist stays null and the list is empty.
            if (playlistExpandable) {
                refreshNeeded = true;
                // Load the saved playlist; while track info is being shown any saved copy is too old
                loadPlaylistWithMaxAge(showingTrackInfo || gettingTrackInfo ? 0 : DAY);
            } else {
                // A non-expandable list is built at once from the file, title, description and
                // type arrays, with the persisted shuffle and repeat modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = KEY;
                expander = expander.addTracks(this, R.array.Audio276240_track_files, R.array.Audio276240_track_titles,
                        R.array.Audio276240_track_descriptions, R.array.Audio276240_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // When the manager is busy, the expandable flag is only computed on a fresh start;
            // after a restart the restored value is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio276240_track_types, R.array.Audio276240_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Starts the refresh animation to match an expansion still in progress. If the menu
            // does not exist yet, this only sets refreshAnimating.
            if (Audio276240_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.showAd(this, contentAdLayout);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 means no swatch, so the colors come from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * First step for the sound actions on API 23 and above. It records the action and position,
     * then asks the user to open the system write-settings screen. Choosing OK starts that screen
     * for a result; Cancel, any other button or dismissing the dialog clears the pending pair so a
     * later result is ignored.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int type) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // The result comes back through onActivityResult with
                        // SYSTEM_PERMISSION_REQUEST, which checks canWrite again before going on.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev662530.app757573"));
                        startActivityForResult(intent, SYSTEM_PERMISSION_REQUEST);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showConfirmDialog(msg, confirmListener, cancelListener);
    }

    /**
     * Second step, run once settings may be written. Despite its name, type carries the playlist
     * position. If storage permission is missing, it shows a rationale dialog or asks directly;
     * the result arrives in onRequestPermissionsResult under requestCode. If permission is already
     * held, it maps the action to a RingtoneManager type at once. Example:
     * (ACTION_SET_ALARM_SOUND, 5) calls setRingtoneOrSound(5, TYPE_ALARM).
     */
    private void checkStoragePermissionAndSet(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode equals requestCode here. Using it as the
                                // request code lets onRequestPermissionsResult match the
                                // ACTION_SET_ case.
                                ActivityCompat.requestPermissions(Audio276240.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, confirmListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(Audio276240.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case ACTION_SET_RINGTONE:
                    setRingtoneOrSound(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case ACTION_SET_NOTIFICATION_SOUND:
                    setRingtoneOrSound(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ACTION_SET_ALARM_SOUND:
                    setRingtoneOrSound(type, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // the permission was already granted, so nothing is pending
            pendingRequestCode = -1;
            // The request-permission path does not clear the pair here, because
            // onRequestPermissionsResult still needs the position.
            pendingRingtoneType = -1;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen's result is handled here. If permission is now granted
        // and a request is pending, the flow moves on to the storage check; otherwise the pending
        // pair is dropped.
        if (requestCode == SYSTEM_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    checkStoragePermissionAndSet(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only the first grant result is checked because each request asks for the single storage
     * permission. pendingRingtoneType supplies the position. The pending pair is cleared after
     * every result, granted or not, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case ACTION_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case ACTION_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ACTION_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Asks the playlist manager service to read PLAYLIST_FILENAME and passes the maximum age in
     * milliseconds. The outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
     * the receiver expand the list from resources.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev662530.app757573.Audio276240.PlaylistManager.action.LOAD", null, this,
                Audio276240_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry is added with its ACTION_ code as the group and the row position as the item id;
     * onContextItemSelected decodes that pair. An out-of-range position or a missing playlist adds
     * nothing. The ringtone entry also needs hasTelephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(ACTION_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(ACTION_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(ACTION_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(ACTION_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareTrackEnabled) {
            menu.add(ACTION_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes the group and item id pair set by onCreateItemContextMenu. An item id of -1 goes to
     * the superclass, as do unknown groups. Example: choosing the notification entry on row 2
     * gives group 2 and id 2, which leads to checkStoragePermissionAndSet(2, 2) or the
     * write-settings request.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = true;
        final int position = menuItem.getItemId();
        if (position == -1) {
            handled = super.onContextItemSelected(menuItem);
        } else {
            int group = menuItem.getGroupId();
            switch (group) {
                case ACTION_SHARE:
                    if (shareTrackEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                String listeningText = buildListeningToText(item);
                                // An empty text, which happens when the item has neither title nor
                                // uri, is replaced by the listening_to string built around the
                                // default name.
                                if (listeningText.length() == 0) {
                                    listeningText = getString(R.string.listening_to, DefaultNames.getName(this, fallbackColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                            } else {
                                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case ACTION_SET_RINGTONE:
                    if (ringtoneEnabled) {
                        // Write-settings permission is checked before storage permission; the
                        // storage check only runs once the first is granted.
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(ACTION_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(ACTION_SET_RINGTONE, position);
                        }
                    }
                    break;
                case ACTION_SET_NOTIFICATION_SOUND:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(ACTION_SET_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(ACTION_SET_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                case ACTION_SET_ALARM_SOUND:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(ACTION_SET_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(ACTION_SET_ALARM_SOUND, position);
                        }
                    }
                    break;
                case ACTION_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            boolean isLiveStream = item.source.isLiveStream();
                            pendingTrackItem = item;
                            // showDialog calls onPrepareDialog on every showing, and that is where
                            // the fetch task for pendingTrackItem is started.
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                case ACTION_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // Only downloadable items that are not live streams are fetched. With
                            // the cache service bound, the call goes to it directly. Otherwise an
                            // intent starts the service, and its AUTOPLAY extra matches the third
                            // download argument: true here, false under ACTION_DOWNLOAD.
                            if (item.isDownloadable() && !item.source.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev662530.app757573.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.mivorio.dev662530.app757573.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case ACTION_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (item.isDownloadable() && !item.source.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev662530.app757573.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.mivorio.dev662530.app757573.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case ACTION_CANCEL_DOWNLOAD:
                    // Cancelling needs a bound cache service; there is no intent fallback as there
                    // is for download and delete.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case ACTION_PLAY:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Resume takes the same path as play: the track is started again through
                // playTrackAt.
                case ACTION_RESUME:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case ACTION_PAUSE:
                    // Pause and stop act only when the service is playing this playlist and the
                    // chosen row is its current track; otherwise the choice is ignored.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case ACTION_STOP:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // For the track now playing from this list, playback seeks to 0 and the stored
                // progress is cleared. For any other track only the cache's stored progress is
                // cleared, which needs the cache service. The list is redrawn only when one of
                // these happened.
                case ACTION_RESET_PROGRESS:
                    if (audioService != null && playlist != null) {
                        boolean advanced = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            advanced = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            advanced = true;
                        }
                        if (advanced) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case ACTION_DELETE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev662530.app757573.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(menuItem);
                    break;
            }
        }
        return handled;
    }

    /**
     * Builds the share text as title plus any non-empty artist, album and year in brackets, then
     * the uri for remote items. Example: title "Song", artist "A", no album, year "1999" gives
     * "Song (A, 1999)". If the title is empty, the uri alone is used. A null item, or one with
     * neither, yields an empty string.
     */
    private String buildListeningToText(AudioItem item) {
        String listeningText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistLength = false;
                if (artist != null && artist.length() > 0) {
                    artistLength = true;
                }
                boolean albumLength = false;
                if (album != null && album.length() > 0) {
                    albumLength = true;
                }
                boolean yearLength = false;
                if (year != null && year.length() > 0) {
                    yearLength = true;
                }
                if (artistLength || albumLength || yearLength) {
                    listeningText = title + " (";
                    if (artistLength) {
                        listeningText += artist;
                        if (albumLength) {
                            listeningText += ", " + album;
                        }
                        if (yearLength) {
                            listeningText += ", " + year;
                        }
                    } else if (albumLength) {
                        listeningText += album;
                        if (yearLength) {
                            listeningText += ", " + year;
                        }
                    } else if (yearLength) {
                        listeningText += year;
                    }
                    listeningText += ')';
                } else {
                    listeningText = title;
                }
                if (item.isRemote()) {
                    if (listeningText.length() > 0) {
                        listeningText += ' ';
                    }
                    listeningText += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    listeningText = item.uri;
                }
            }
        }
        // The text is wrapped in the listening_to format unless it is empty.
        if (listeningText.length() > 0) {
            listeningText = getString(R.string.listening_to, listeningText);
        }
        return listeningText;
    }

    /**
     * Handles the control bar. Previous and next are sent to the service while it plays this
     * playlist. Otherwise they only move the local cursor and redraw the rows, without starting
     * playback. The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands this screen's playlist to the service first, then starts at
                // the playlist's current index, or at 0 with no playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int position = 0;
                if (playlist != null) {
                    position = playlist.getCurrentIndex();
                }
                intent.putExtra("com.mivorio.dev662530.app757573.extra.TRACK_INDEX", position);
                intent.putExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the persisted mode, not on
            // the playlist object's field.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * True when the service is bound, a playlist exists and the service's playlist isSameAs this
     * one. Most controls act on the service only when this holds.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * The write-settings gate only exists from API 23; older devices pass.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Moves the current index, then starts the item the adapter shows at that position. Nothing
     * plays when the adapter, the item or the service is missing. trackTitleView is cleared so the
     * next updateSeekBar reloads the title from the service. If the service is not yet bound, the
     * play intent is also used to bind.
     */
    private void playTrackAt(int position) {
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
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Reads the persisted shuffle mode, with SEQUENTIAL as the default. valueOf throws
     * IllegalArgumentException for a stored name that matches no constant. The playlist, service
     * and SEQUENTIAL fallbacks below are reached only when the preferences object is null.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences preferences = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (preferences != null) {
            String modeString = preferences.getString(DEFAULT_SHUFFLE_MODE, ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(modeString);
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
     * Same pattern as getShuffleMode for the repeat mode, with OFF as the default.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (preferences != null) {
            String modeString = preferences.getString(DEFAULT_REPEAT_MODE, RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(modeString);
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
     * Creates the adapter the first time and only swaps its playlist later, so the RecyclerView
     * keeps its adapter. It then scrolls to the position savePlaybackState stored. A pending
     * autoplay starts track 0 when the service is stopped, or when it is paused on a different
     * list; it does not interrupt active playback. The flag is cleared either way.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio276240);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int position = prefs.getInt(SCROLL_POSITION, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
        if (pendingAutoPlay && playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean sameList = playlist.isSameAs(servicePlaylist);
            boolean startTrack = false;
            if (audioService.isStopped()) {
                startTrack = true;
            } else if (audioService.isPaused() && !sameList) {
                startTrack = true;
            }
            if (startTrack) {
                playTrackAt(0);
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Returns "audio_event": TAG "Audio" lowercased plus "_event".
     */
    private static String getEventName() {
        return TAG.toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException,
     * so callers must pass one of the three types.
     */
    private String getTypeLabel(int type) {
        String label = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Needs mounted external storage, a playlist and a valid position. Live streams are refused
     * with a toast. A ringtone also needs telephony, while notification and alarm sounds do not.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the type, and
     * replies with the RINGTONE_SET or ERROR broadcasts that onStart registers for.
     */
    private void setRingtoneOrSound(final int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
                        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                        toast.show();
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    } else {
                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
            Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The share item is pinned to the toolbar when enabled and removed otherwise. The refresh item
     * is kept only while refreshNeeded, and its reference is stored so the refresh animation can
     * drive it. An animation requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Expands the refresh item's action view when the item exists. If the menu is not built yet,
     * it records the request in refreshAnimating, which onCreateOptionsMenu and
     * onSaveInstanceState read.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Collapses the action view if present and clears the deferred flag, so a menu built later
     * does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Gives the manager a playlist shell with this screen's id, modes and owner class, then asks
     * it to expand the track resource arrays into it and save the result. The playlist arrives
     * with PLAYLIST_EXPANDED; a failure arrives as ERROR with status ERROR_EXPANDING, which stops
     * the animation.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev662530.app757573.Audio276240.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio276240_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // This local playlist shadows the field; the playlist the screen shows is untouched until
        // the manager reports back.
        Playlist playlist = expander.build();
        Audio276240_PlaylistManager.setPlaylist(playlist);
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILES_RES_ID", R.array.Audio276240_track_files);
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio276240_track_titles);
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio276240_track_descriptions);
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio276240_track_types);
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The manager is handed the current playlist object before the SAVE intent goes out, so the
     * service saves whatever the field holds at this moment.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev662530.app757573.Audio276240.PlaylistManager.action.SAVE", null, this,
                Audio276240_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio276240_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    // Hands a freshly loaded playlist to the service, carrying over the service's current track and state
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers have already set playlist to newPlaylist, so the contentEquals check
        // compares the service's list with the new one. When they match, only the playback state
        // is copied. Otherwise, an unrelated service list makes the method return without any
        // handover. For a related list, the current index is carried over: kept if it still points
        // at the service's current item, or else found again by item and then by uri. Example: the
        // item moved from row 4 to row 6, so indexOf returns 6.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.contentEquals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * A true playModeChanged marks the item as handled. The shuffle entries leave it false, so
     * those also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean playModeChanged = false;
        final int id = item.getItemId();
        if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            playModeChanged = true;
        } else if (id == R.id.goto_current_track) {
            Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
            toast.show();
            playModeChanged = true;
        } else if (id == R.id.refresh) {
            // The scroll position and index are saved before expansion replaces the playlist.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            playModeChanged = true;
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                playModeChanged = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                playModeChanged = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                playModeChanged = true;
            }
        } else if (id == R.id.share) {
            // While the service has a track, the text uses its now-playing text, skipping the
            // no_track placeholder, and appends the uri for remote items. Otherwise it uses the
            // playlist's current item. If both give nothing, it falls back to the default name.
            String shareText = "";
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, trackTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += ' ';
                    }
                    shareText += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                shareText = buildListeningToText(currentItem);
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, DefaultNames.getName(this, fallbackColor));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            playModeChanged = true;
        }
        return (playModeChanged || super.onOptionsItemSelected(item));
    }

    /**
     * Ticks the submenu entries that match the persisted shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleOptionsItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleOptionsItem != null) {
            SubMenu shuffleMode = shuffleOptionsItem.getSubMenu();
            if (shuffleMode != null) {
                Playlist.ShuffleMode current = getShuffleMode();
                int itemId = (current == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem menuItem = shuffleMode.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatOptionsItem = menu.findItem(R.id.repeat_mode);
        if (repeatOptionsItem != null) {
            SubMenu repeatMode = repeatOptionsItem.getSubMenu();
            if (repeatMode != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = repeatMode.findItem(repeatItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds each managed dialog once. The info dialog keeps its inflated view in trackInfoView
     * for onPrepareDialog and onSaveInstanceState, and both of its close paths reset
     * showingTrackInfo. Cancelling the progress dialog stops the fetch and removes the dialog, so
     * the next showDialog builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, dismissListener).setOnCancelListener(cancelListener).create();
                break;
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String msg = getString(R.string.getting_track_info);
                progressDialog.setMessage(msg);
                progressDialog.setIndeterminate(true);
                DialogInterface.OnCancelListener getInfoCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTrackInfoTask != null) {
                            pendingTrackInfoTask.cancel(true);
                            pendingTrackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                };
                progressDialog.setOnCancelListener(getInfoCancelListener);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs every time a managed dialog is shown. For the info dialog it fills the fields. For the
     * progress dialog it starts the fetch, so the task begins here and not in
     * onContextItemSelected.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional field hides its heading, divider line and text together when
                    // empty, and shows all three when set.
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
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
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    } else {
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
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    } else {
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
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    } else {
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
                    }
                    View trackDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View trackDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView trackDescriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (trackDescriptionHeading != null) {
                            trackDescriptionHeading.setVisibility(View.GONE);
                        }
                        if (trackDescriptionLine != null) {
                            trackDescriptionLine.setVisibility(View.GONE);
                        }
                        if (trackDescriptionText != null) {
                            trackDescriptionText.setVisibility(View.GONE);
                        }
                    } else {
                        if (trackDescriptionHeading != null) {
                            trackDescriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackDescriptionLine != null) {
                            trackDescriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (trackDescriptionText != null) {
                            trackDescriptionText.setText(trackInfoDescription);
                            trackDescriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog lays out;
                                // scrolling earlier would have no content height to scroll into.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            case DIALOG_GET_TRACK_INFO:
                // Picks the fetch by source. Live streams use TrackInfoFetchTask unless the uri
                // equals lastFailedUrl. Assets use AssetTrackInfoTask on a descriptor from the
                // asset manager. Anything else uses LocalTrackInfoTask on the uri.
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    boolean isLiveStream = item.source.isLiveStream();
                    if (isLiveStream) {
                        // A live stream is fetched only when its uri differs from lastFailedUrl.
                        // Otherwise an empty result is shown straight away.
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackItem = item;
                            TrackInfoFetchTask task = new TrackInfoFetchTask(new Audio276240MetadataListener(this, item));
                            pendingTrackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, LoadResult.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoListener listener = new Audio276240TrackInfoListener(this, item);
                        boolean remote = item.isAsset();

                        // When isAsset() is true, the track is read from the app's assets. A set
                        // folder is prefixed, so folder "audio" and uri "a.mp3" open
                        // "audio/a.mp3".
                        if (remote) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            pendingTrackInfoTask = task;
                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + '/' + uri;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(uri);
                                task.execute(descriptor);
                            } catch (IOException e) {
                                // A missing asset clears the pending fetch. Removing the dialog
                                // and showing the toast are posted so they run after this prepare
                                // call returns.
                                e.printStackTrace();
                                pendingTrackInfoTask = null;
                                pendingTrackItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            Toast toast = Toast.makeText(Audio276240.this,
                                                    getString(R.string.unable_to_get_metadata, item.title),
                                                    Toast.LENGTH_LONG);
                                            toast.show();
                                        }
                                    });
                                }
                            }
                        } else {
                            LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
                            pendingTrackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // No pending item, for example after a cancel, posts a toast that names an
                    // unknown source and removes the dialog.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                                String msg = getString(R.string.unable_to_get_metadata, getString(R.string.unknown_source));
                                Toast toast = Toast.makeText(Audio276240.this, msg, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears the pending fetch at once, then on the UI thread replaces the progress dialog with
     * the info dialog. Without a result, the title is the item title and the listener section is
     * empty. With a result, a non-empty song title is added after a blank line. Example: "Station"
     * and "Tune" give "Station", two line separators, then "Tune". Artist, album and year are
     * always blanked, so those rows hide.
     */
    void showTrackInfo(final AudioItem item, final LoadResult loadResult) {
        pendingTrackInfoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String lineSep = System.getProperty("line.separator");
                    if (loadResult == null || loadResult == LoadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (loadResult.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + loadResult.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String online = loadResult.online != 0 ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        // Five lines: online or offline status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, each formatted from its string
                        // resource.
                        trackInfoShoutcast = online + lineSep +
                                getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners, loadResult.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners, loadResult.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate, loadResult.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the mode on the local and service lists. SHUFFLE reorders the local list. The service
     * list is reordered only when there is no local list or when hasSameOrder reports a different
     * order. The mode is committed synchronously to preferences, so getShuffleMode reads it back
     * at once. A null or empty message skips the toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            boolean lists = true;
            if (playlist != null) {
                lists = !serviceList.hasSameOrder(playlist);
            }
            if (mode == ShuffleMode.SHUFFLE && lists) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString(DEFAULT_SHUFFLE_MODE, mode.name());
                prefEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service and the local list, updates the indicator and commits the name
     * to preferences, which getRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString(DEFAULT_REPEAT_MODE, mode.name());
                prefEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast is reused and its text replaced, so rapid taps on the mode buttons update a single
     * toast instead of queuing several.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive accent color. SHUFFLE keeps the current
     * drawable and tints it normalColor.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. Both ONE_TRACK and ALL_TRACKS end tinted
     * normalColor; in ALL_TRACKS the second setColorFilter call replaces the first.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatButton = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The same click listener serves OK and Cancel, so it must tell them apart by BUTTON_POSITIVE
     * and BUTTON_NEGATIVE. Dismissing by back or outside touch reaches the cancel listener
     * instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setPositiveButton(android.R.string.ok, confirmListener);
        builder.setNegativeButton(android.R.string.cancel, confirmListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }


    /**
     * The pause button shows only when playback is running and the service holds this playlist;
     * otherwise play shows. The two are never visible together.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean on = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (on) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (on) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for null. It returns true when the value differs from lastFailedUrl.
     */
    private boolean isNewBadHtml(String url) {
        // Example: with lastFailedUrl "u", isNewBadHtml("u") is false and isNewBadHtml("v") is
        // true.
        if (url != null && !url.equals(lastFailedUrl)) {
            return true;
        }
        return false;
    }

    /**
     * Looks up the seek bar again on every call, because onStop clears the field. The bar is
     * disabled unless the service plays this playlist. With a track loaded, it sets the maximum to
     * the duration and the progress and times from the service, and restarts progressUpdater while
     * playing. A new change listener is installed each call; user drags seek only while this
     * playlist is current.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                int pos = -1;
                if (audioService.hasTrack()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // The title is reloaded from the service only after playTrackAt or onStop has
                    // cleared trackTitleView; the lookup in setTrackTitleText sets it again.
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int maxPos = audioService.getDuration();
                    if (maxPos != -1) {
                        setTotalTimeText(TimeFormatter.format(maxPos));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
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
                };
                seekBar.setOnSeekBarChangeListener(seekBarListener);
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            }
        }
    }

    /**
     * The time and title views are looked up lazily and kept. setTrackTitleText also records
     * statusText, which survives rotation.
     */
    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setTrackTitleText(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Binds the playback service once per start, with bindRequested blocking a second bind until
     * onStop. It registers the playback, ringtone and playlist-manager receivers only when their
     * fields are null. onStop unregisters each and clears the field, so every start adds exactly
     * one of each.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev662530.app757573.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app757573.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev662530.app757573.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev662530.app757573.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev662530.app757573.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev662530.app757573.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev662530.app757573.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerAppReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev662530.app757573.Audio276240.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev662530.app757573.Audio276240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev662530.app757573.Audio276240.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev662530.app757573.Audio276240.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev662530.app757573.Audio276240.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerAppReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * The dialog's scroll offset is read from the live view only while the info dialog shows;
     * otherwise the previous trackInfoScrollY value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(LAST_BAD7_HTML, lastFailedUrl);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshAnimating);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * The scroll position and current track are saved on every pause, so refreshList can restore
     * them after any return.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainedInstance = false;
    }

    /**
     * On return from the background, an expandable list is refreshed according to the manager's
     * last status. EXPANDED triggers a new expansion, and SAVED a load that accepts copies up to
     * one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio276240_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(DAY);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playback state
     * name and current index, in this activity's private preferences.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putInt(SCROLL_POSITION, index);
                if (playlist != null) {
                    prefEditor.putString(PLAYER_STATE, playlist.playbackState.name());
                    int trackIdx = playlist.getCurrentIndex();
                    prefEditor.putInt(CURRENT_TRACK, trackIdx);
                }
                prefEditor.commit();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Set while the activity is kept for a configuration change; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving. It cancels the cache
     * task, unbinds when either bind flag is set, and unregisters all three receivers. It also
     * stops the blink with the time left visible and drops cached views so the next onStart looks
     * them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        boolean isSaving = Audio276240_PlaylistManager.isSaving(this);
        if (playlistExpandable && !isSaving) {
            savePlaylist();
        }
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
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
        // onServiceConnected starts the blink again after the next onStart binds.
        if (timeBlinker != null) {
            timeBlinker.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running fetch is cancelled so its listener does not report to a destroyed screen.
        if (pendingTrackInfoTask != null) {
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return TAG;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio276240_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared lookup with the "material" key whether a parent screen can be reached.
        return parentReachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 means no toolbar swatch was found; otherwise the control bar's background takes the
     * toolbar color. Text colors then follow textSwatch, and -1 falls back to theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textSwatch) {
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textSwatch);
    }

    /**
     * normalColor comes from the swatch, or from the contrast of the toolbar theme's primary
     * color. accentColor is the inactive variant against that primary color. Example: with swatch
     * -1 and no toolbar theme attribute, both colors keep normalColor's earlier value, 0xdfffffff
     * at first. The result is applied to every control icon and time label.
     */
    private void applyThemeColors(int swatch) {
        if (swatch == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                normalColor = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, toolbarThemeId));
            }
        } else {
            normalColor = swatch;
        }

        accentColor = normalColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getPrimaryColor(this, toolbarThemeId), normalColor);
        }

        ImageView playButton = (ImageView) this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(normalColor);
        }
        TextView currentText = (TextView) this.findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(normalColor);
        }
        ImageView prevButton = (ImageView) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalText = (TextView) this.findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(normalColor);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Background pass that matches each cached item's state to playback. Its activity field must
     * be set before execute, because doInBackground reads it without a null check. The loop checks
     * isCancelled on each item, so cancel(true) in onStop ends it between items. The result is a
     * Boolean telling onPostExecute whether the rows need redrawing.
     */
    final class PlaybackCacheUpdateTask extends AsyncTask {
        Audio276240 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean playlistChanged = false;
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            } else {
                // With auto-delete on, an item whose cached file exists keeps its complete flag.
                // Every other complete item is marked incomplete.
                boolean deleteUnplayed = CachePreferences.isAutoDelete();
                boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService == null) {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.complete && !(deleteUnplayed && activity.isCachedFile(uri))) {
                                    activity.audioCacheService.setComplete(uri, false);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // When the service plays another list, AudioItem.empty() is used as the
                    // current item for the isSameAs checks. The samePlaylist checks below also
                    // keep the status updates from running.
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = null;
                    if (samePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.complete && !(deleteUnplayed && activity.isCachedFile(uri))) {
                                    activity.audioCacheService.setComplete(uri, false);
                                    playlistChanged = true;
                                }
                                CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED item starts downloading if it is
                                // downloadable and not live. In every other case, a PLAYING or
                                // STREAMING status on anything but the service's current track is
                                // reset to STOPPED.
                                if (!downloadQueued || state != CacheState.QUEUED) {
                                    if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                        if (!samePlaylist || !isCurrentItem) {
                                            activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
                                            playlistChanged = true;
                                        }
                                    }
                                } else if (item.isDownloadable() && !item.source.isLiveStream()) {
                                    activity.audioCacheService.download(uri, false, false);
                                }
                            }
                            // The current track's status mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged when stopped.
                            if (samePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheState.STREAMING);
                                        playlistChanged = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheState.PLAYING);
                                        playlistChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(playlistChanged);
        }

        @Override
        protected void onPostExecute(Object result) {

            // The adapter is refreshed on the UI thread only if the pass was not cancelled and
            // changed something.
            Boolean playlistChanged = (Boolean) result;
            if (!isCancelled() && playlistChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Ignores every broadcast unless the service is playing this screen's playlist, so events from
     * another list never touch these controls. STATE_CHANGED drives the buttons, blinking, seek
     * bar and title, then redraws the rows. POSITION_CHANGED moves the bar,
     * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev662530.app757573.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.STATE");
                    int type = intent.getIntExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
                    // A state extra that is missing or names no known state is ignored.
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
                        // updateSeekBar also restarts the once-a-second progressUpdater, which
                        // stopped reposting while paused.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (timeBlinker != null && currentTimeView != null) {
                                timeBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                            break;
                        // Stopped resets the bar and time. It blanks the title unless the title
                        // shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (timeBlinker != null && currentTimeView != null) {
                                timeBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;
                        // Preparing shows the pause button early and resets the time, so the
                        // controls react before the first position arrives.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (timeBlinker != null && currentTimeView != null) {
                                timeBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev662530.app757573.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int newPos = intent.getIntExtra("com.mivorio.dev662530.app757573.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPos);
                        setCurrentTimeText(TimeFormatter.format(newPos));
                    }
                } else if ("com.mivorio.dev662530.app757573.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String titleString = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows no_track. A real text is blanked when the
                    // service is already stopped and the title is not no_track, which matches the
                    // Stopped branch above.
                    if (titleString != null && titleString.length() != 0) {
                        if (audioService != null &&
                                audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            titleString = "";
                        }
                    } else {
                        titleString = getString(R.string.no_track);
                    }
                    setTrackTitleText(titleString);
                } else if ("com.mivorio.dev662530.app757573.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev662530.app757573.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitleText(message);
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

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED both replace the shown list with
     * the manager's playlist, set the persisted modes on it, sync it into the service and refresh
     * the list and indicators. NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist pl;
            String action = intent.getAction();
            if ("com.mivorio.dev662530.app757573.Audio276240.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: true when the service is bound and either
                // has no playlist or holds one isSameAs the old list. An unbound service gives
                // false, so no handover is tried.
                boolean sameQueue = audioService != null;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        sameQueue = servicePlaylist.isSameAs(playlist);
                    }
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                pl = Audio276240_PlaylistManager.getPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved again right away; after expansion, the EXPAND
                    // intent's save flag already asked the manager to save.
                    savePlaylist();
                    if (sameQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // A session paused on this list resumes blinking once the new list is in
                    // place.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev662530.app757573.Audio276240.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev662530.app757573.Audio276240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev662530.app757573.Audio276240.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameQueue = audioService != null;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        sameQueue = servicePlaylist.isSameAs(playlist);
                    }
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                pl = Audio276240_PlaylistManager.getPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (sameQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh animation stops whether or not a playlist came back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev662530.app757573.Audio276240.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // A status name it does not know is ignored. Only ERROR_EXPANDING has an
                    // effect, which is stopping the spinner.
                    PlaylistStatus status;
                    try {
                        status = PlaylistStatus.valueOf(statusString);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }
}
