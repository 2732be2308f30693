/*
 * Runs a screen that lists the tracks of one audio playlist and controls their playback through a
 * bound AudioService. The playlist is built at once from resource arrays in onCreate, or, when it
 * is expandable, it is loaded, expanded and saved by Audio276237_PlaylistManager, whose broadcasts
 * PlaylistManagerReceiver turns into a new playlist that syncServicePlaylist and setupTrackList
 * hand to the service and the RecyclerView. onStart binds the player service and registers the
 * broadcast receivers, and onStop saves an expandable playlist, unbinds and unregisters them, so
 * service-dependent paths check audioService for null first. Shuffle and repeat modes are stored
 * in shared preferences and copied onto both the local and the service playlists. Long presses
 * open a context menu whose group id picks the action (track info, share, or setting a ringtone,
 * notification or alarm sound behind write-settings and storage permission steps) and whose item
 * id carries the playlist position.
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
 * Activity that controls a folder of audio files
 */
public class Audio276237 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    // Shared preferences
    private static final String PREFS_NAME = "com.mivorio.dev662530.app757573.AudioActivity";
    /**
     * Both mode keys store an enum constant's name() and are read back with valueOf, so renaming a
     * constant of Playlist.RepeatMode or Playlist.ShuffleMode makes an already stored value throw
     * IllegalArgumentException on its next read.
     */
    private static final String PREFS_REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Despite its name this key holds the shuffle mode: setShuffleMode writes it and
     * getSavedShuffleMode reads it, falling back to SEQUENTIAL when the key is absent.
     */
    private static final String PREFS_PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    // Analytics
    private static final String ANALYTICS_EVENT_CATEGORY = "Audio";
    private static final String ANALYTICS_EVENT = "event";
    /**
     * Lower-cases the category and appends an underscore and the suffix, so with the constants
     * above it yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return ANALYTICS_EVENT_CATEGORY.toLowerCase() + "_" + ANALYTICS_EVENT;
    }

    /**
     * Both onCreate and expandPlaylist give their playlist the id "Audio276237/" plus this key, so
     * a list built inline and one built by the playlist manager carry the same id.
     */
    private static final String PLAYLIST_KEY = "playlist_757573_662530_276237";
    /**
     * One file name is passed to the playlist manager for load, save and expand, so all three
     * requests act on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio276237_playlist.json";
    /**
     * Handed to the cache service through loadCache as soon as cacheConnection connects.
     */
    private static final String CACHE_FILENAME = "Audio276237_cache.dat";
    /**
     * Managed-dialog ids: showDialog creates each dialog once through onCreateDialog and runs
     * onPrepareDialog on every show, until removeDialog discards it.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * These three codes are both permission request codes and sound selectors:
     * setSoundWithPermission and onRequestPermissionsResult map 1, 2 and 3 to ringtone,
     * notification and alarm sounds, and pendingRequestCode holds one of them while a request is
     * open.
     */
    private static final int WRITE_EXTERNAL_STORAGE_FOR_RINGTONE_REQUEST = 1;
    private static final int WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND_REQUEST = 2;
    private static final int WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND_REQUEST = 3;
    /**
     * Request code for the system write-settings screen started by requestWriteSettingsPermission
     * and checked in onActivityResult; it is kept apart from the values 1 to 3 used for storage
     * permission requests.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * 86400000 ms is 24 hours; it is sent as the max-age extra when loading the playlist file on a
     * normal start and in onRestart, while onCreate sends 0 instead when a track info dialog is
     * pending or open.
     */
    private static final long PLAYLIST_EXPIRATION_MILLISECS = 86400000L;

    private static boolean autoStart = true;
    /**
     * Static, so one resolver serves every instance of this activity; isParentReachable asks it
     * about the "material" key.
     */
    private static MivorioActivity.ParentLookup parentResolver = new MivorioActivity.ParentLookup();

    /**
     * Last swatch other than -1 received by onToolbarSwatchReady, painted as the music controls
     * background.
     */
    private int swatchColor;
    /**
     * Mirrors the text last given to setTrackTitle, even when the title view is missing, so
     * onSaveInstanceState can restore it and the Stopped handling can compare it with the no_track
     * string.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and nulled only in onDestroy; onServiceDisconnected clears
     * serviceBound but keeps this reference, so a non-null value alone does not prove the
     * connection is live.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Both cache fields are set only by cacheConnection; while cacheService is null, downloads and
     * deletes go through startService intents instead of direct calls.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled with interruption in onStop and then dropped, so AsyncTask skips its onPostExecute
     * after the activity stops.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, read from its scroll view in onSaveInstanceState and
     * reapplied in onPrepareDialog after recreation; showTrackInfo resets it to 0 for each new
     * dialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what onPrepareDialog shows; fillTrackInfo sets them, and they are
     * saved and restored with the instance state so an open dialog keeps its content across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch belongs to the progress dialog. It
     * is parcelled in onSaveInstanceState, so after recreation onPrepareDialog starts the fetch
     * again for the same item.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running fetch, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it; showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile so a write made on another thread is seen at once; isNewHtml treats a URL equal to
     * it as already tried, and it is saved and restored with the instance state.
     */
    volatile String lastFailedUrl;
    /**
     * True when the track resources need the playlist manager; it then controls loading in
     * onCreate, reloading or expanding in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next onServiceConnected or setupTrackList with a service starts track 0 and
     * clears it; onCreate always sets it false.
     */
    private boolean needRefresh;
    /**
     * Set just before a configuration-change retain and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Found only while needRefreshAction keeps the refresh entry in the menu; null otherwise,
     * which makes showRefreshButton defer its request.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a showRefreshButton call made before the menu existed; onCreateOptionsMenu replays
     * it, and it is saved across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set true whenever the playlist
     * is found to be expandable.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled; saved so a
     * recreated activity knows the dialog was open and loads the playlist with max age 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSession cacheSession;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // Resource used for the default share text
    int fallbackStationRes = -1;
    /**
     * -1 in both pending fields means no sound request is waiting; the permission flows set them
     * before any dialog or system prompt and reset them once the flow ends or is refused.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already on
     * screen instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Starting tints that applyColors, called at the end of onCreate, replaces; activeColor tints
     * controls and enabled modes, inactiveColor tints the mode indicators when a mode is off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound is true between onServiceConnected and unbinding; serviceBinding is true from
     * bindService until onStop. Together they keep onStart from binding twice and let onStop
     * unbind only a registered connection.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The allow flags gate the context-menu entries and their handlers; each must be true for its
     * entry to appear in onCreateItemContextMenu and for its group to act in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareInMenu = false;
    /**
     * Phase of the blink: a tick shows the current time when true and hides it when false, then
     * flips the flag.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI thread
     * after the current callback has returned.
     */
    private final Handler handler = new Handler();// To publish results on the UI thread
    /**
     * Display rotation recorded in onCreate, or -1 when no display was found.
     */
    private int rotation = -1;

    /**
     * Reconciles this screen's playlist with the service on connect: it adopts the service's
     * instance when isSameAs matches, gives the service this playlist when the service has none or
     * an empty one, and leaves a different non-empty service list untouched.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; updateSeekBar and the rest of this
            // callback rely on the field being set first.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A paused track of this playlist resumes blinking here, since onStop stopped the
            // blink.
            if (isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // Adopt the service's playlist if it is the same list
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Sharing the service's instance means index and order changes made by the
                        // service are what the list view shows.
                        playlist = servicePlaylist;
                        // Every place that hands over or adopts a playlist also resets startPosition
                        // to 0 and clears auto play. Keep the three steps together.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // The service had no list or an empty one, so this screen's playlist becomes
                    // the service's.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // A refresh requested before the service connected starts at the first track now
                // that a service exists.
                if (needRefresh) {
                    playTrackAt(0);
                    needRefresh = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps pointing at the old service object.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache file is loaded as soon as the service is reachable, before any context
            // menu action can use it.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            cacheService.loadCache(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // cacheSession is tied to the connection and is dropped when the service goes away.
            cacheSession = null;
        }
    };

    // Blinks the current time while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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
    });

    /**
     * Refreshes the seek bar and current time, then reschedules itself 1000 ms later only while
     * the service reports playing; updateSeekBar starts the loop again after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // -1 means the service has no position; the bar then receives -1, which the
                    // progress bar clamps to its minimum, and the time label shows 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                    else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting through the seek bar ties the loop to that view; once playback
                        // stops, the chain ends because nothing reschedules it.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio276237_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_EVENT_CATEGORY;
    }

    /**
     * Inflates the music controls, wires their clicks, restores saved state and then obtains the
     * playlist: built at once from resources when it is not expandable, or requested from the
     * playlist manager when it is, with the list view filled later by PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio276237_activity_title);

        // setInflatedId(NO_ID) keeps the inflated layout's own root id instead of giving it a new
        // one, and a null inflation hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are cached in fields; updatePlayButtons looks them up again only while the field
        // is still null.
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

        // The recycler view must exist in audio_main; the calls below and setupTrackList use it
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Configure the RecyclerView
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when a restore brings back an open info dialog or an unfinished fetch; such a start
        // loads the playlist with max age 0 below.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys read here must match the ones written in onSaveInstanceState.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = (gettingTrackInfo != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is written back to the view so it shows before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        needRefresh = false;

        // While the manager is already loading, nothing is requested again; only the expandable
        // flags are recomputed on a fresh start, and the refresh progress comes back if an
        // expansion is running.
        if (!Audio276237_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio276237_track_types, R.array.Audio276237_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Worked example: a first launch has no dialog state, so the max age is 86400000
                // ms; a rotation with the info dialog open passes 0.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? PLAYLIST_EXPIRATION_MILLISECS : 0L);
            }
            else {
                // A non-expandable list is built synchronously from the four resource arrays with
                // the stored modes and shown at once through setupTrackList.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio276237/" + PLAYLIST_KEY;
                Playlist.PlaylistExpander loaded = builder.addTracks(this,
                        R.array.Audio276237_track_files,
                        R.array.Audio276237_track_titles,
                        R.array.Audio276237_track_descriptions,
                        R.array.Audio276237_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getSavedShuffleMode();
                loaded.repeatMode = getSavedRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                setupTrackList();
            }
        }
        else {
            // With saved state the restored flags stand; they are recomputed only on a fresh
            // start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio276237_track_types, R.array.Audio276237_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress gets its refresh progress back.
            if (Audio276237_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyColors to derive the colors from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Asks the playlist manager service to load the saved file if it is no older than maxAge; the
     * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and not-loaded leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent i = new Intent("com.mivorio.dev662530.app757573.Audio276237.PlaylistManager.action.LOAD", null, this, Audio276237_PlaylistManager.class);
        i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    /**
     * The playlist is handed over through a static setter before the service starts, because the
     * intent itself only carries the file name.
     */
    private void savePlaylistFile() {
        Intent i = new Intent("com.mivorio.dev662530.app757573.Audio276237.PlaylistManager.action.SAVE", null, this, Audio276237_PlaylistManager.class);
        i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio276237_PlaylistManager.setPlaylist(playlist);
        startService(i);
    }

    /**
     * Stages an empty playlist with the fixed id and stored modes through the static setter, then
     * asks the manager to fill it from the resource arrays and save it afterwards. The refresh
     * progress shows until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev662530.app757573.Audio276237.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio276237_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio276237/" + PLAYLIST_KEY;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio276237_PlaylistManager.setPlaylist(builder.build());

        i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILES_RES_ID", R.array.Audio276237_track_files);
        i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio276237_track_titles);
        i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio276237_track_descriptions);
        i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio276237_track_types);
        i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        showRefreshButton();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Everything written here is read back by onCreate under the same keys; the scroll offset is
     * written only while the info dialog is showing, otherwise the key is omitted and onCreate
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Always call the superclass so it can save the view hierarchy state.
        super.onSaveInstanceState(outState);

        // Parcelled only while a fetch is running; when absent, it restores as null.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Share is shown as an action only when shareInMenu, and refresh stays only while
     * needRefreshAction; refreshMenuItem is captured here so a deferred showRefreshButton can run.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a progress request made before the menu existed.
            if (startProgressWhenActionReady) {
                showRefreshButton();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Returns true for handled items so the superclass sees only the rest; the shuffle entries
     * leave handled false, so they also reach the superclass after setting the mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // This entry only tells the user there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;

            case R.id.refresh:
                // The list position is saved before expanding so setupTrackList can scroll back to
                // it when the new list arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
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

            case R.id.share: {
                // Share text prefers the service's now-playing text, adding the item's uri for
                // remote items; otherwise it falls back to the current playlist item's label and
                // finally to the default name. Worked example: now-playing text N with a remote
                // item gives listening_to formatted with N, a space, then the uri.
                String shareText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // buildTrackLabel already wraps its result in listening_to, so it is not
                    // wrapped again.
                    shareText = buildTrackLabel(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, DefaultNames.getName(this, fallbackStationRes));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);

                handled = true;
            }
            break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                // Stop goes through startService with the service's own stop action rather than a
                // direct method call.
                if (audioService != null) {
                    startService(
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass())
                    );
                }
                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries from the stored preferences, so the menu reflects the saved modes
     * even before a playlist or service exists.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem newCheckedItem = shuffleMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (newCheckedItem != null) {
                    newCheckedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int item;
                switch (repeatMode) {
                    case OFF:
                        item = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        item = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        item = R.id.repeat_mode_all;
                        break;
                    // Any other mode is shown as off.
                    default:
                        item = R.id.repeat_mode_off;
                        break;
                }
                MenuItem newCheckedItem = repeatMenu.findItem(item);
                if (newCheckedItem != null) {
                    newCheckedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Adapter.ItemClickListener in response to clicking a track
    @Override
    public final void onItemClick(int item) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (item >= 0) {
            playTrackAt(item);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    // Adapter.ItemContextMenuListener in response to a long click on a track
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id chosen here tells onContextItemSelected which action was picked and the
        // item id carries the playlist position; an invalid position adds nothing, so the menu
        // stays empty.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Group 6 opens the track info dialog and is offered only when the item exists.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtones need a phone radio as well as the allow flag.
            if (ringtoneAllowed && hasPhoneService()) {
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
    }

    /**
     * Decodes the group id into an action and uses the item id as the playlist position; every
     * listed group returns true even when its guard stops it. Worked example: long-pressing row 3
     * and picking the notification entry gives group 2 and id 3, which calls
     * setSoundWithPermission(2, 3) if settings are writable, otherwise it asks for that first.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int itemId = item.getItemId();
        // -1 carries no position, so such items go to the superclass.
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneAllowed) {
                        // Writing settings comes first; once it is allowed, the storage permission
                        // step follows in setSoundWithPermission.
                        if (canWriteSettings()) {
                            setSoundWithPermission(WRITE_EXTERNAL_STORAGE_FOR_RINGTONE_REQUEST, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_FOR_RINGTONE_REQUEST, itemId);
                        }
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND_REQUEST, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND_REQUEST, itemId);
                        }
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND_REQUEST, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND_REQUEST, itemId);
                        }
                    }
                    break;

                case 4:
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        if (playlist == null) {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        else {
                            // The item id is the playlist position chosen when the menu was built.
                            AudioItem selectedItem = playlist.getItem(itemId);
                            if (selectedItem != null) {
                                String shareText = buildTrackLabel(selectedItem);
                                // An empty label means the item had neither a title nor a uri, so
                                // the default name is shared instead.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, DefaultNames.getName(this, fallbackStationRes));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                case 6: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            selectedItem.source.isLiveStream();
                            // Only the request is recorded; onPrepareDialog starts the actual
                            // fetch when the progress dialog shows.
                            gettingTrackInfo = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
                break;

                case 11: {
                    // Download and play
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        // Live streams and items that are not downloadable are skipped. With the
                        // cache service bound it downloads directly; otherwise an intent starts
                        // the service with AUTOPLAY true.
                        if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev662530.app757573.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev662530.app757573.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;

                case 12: {
                    // Download only
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, false);
                                // break leaves the switch at once, skipping the intent fallback
                                // that serves an unbound cache service.
                                break;
                            }
                            Intent downloadIntent = new Intent("com.mivorio.dev662530.app757573.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev662530.app757573.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

                case 13: {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                }
                break;

                case 14: {
                    // Groups 14 and 15 both play the chosen track through playTrackAt.
                    playTrackAt(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

                case 15: {
                    playTrackAt(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

                case 16: {
                    if ((audioService != null) && (playlist != null)) {
                        // Pause only acts on the current track of the list the service is playing.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(
                                    new Intent(audioService.getPauseAction(), null, this, audioService.getClass())
                            );
                        }
                    }
                }
                break;

                case 17: {
                    if ((audioService != null) && (playlist != null)) {
                        // The stop request is sent only when the chosen row is the service's
                        // current track.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            // stop the current item so it restarts from the beginning
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(
                                    new Intent(audioService.getStopAction(), null, this, audioService.getClass())
                            );
                        }
                    }
                }
                break;

                case 18: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean updateFeedInfo;
                        // Resetting saved progress seeks to 0 only when the track is the one
                        // playing; for other tracks only the cache progress is cleared, and the
                        // list is redrawn whenever something changed.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            updateFeedInfo = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            updateFeedInfo = true;
                        }
                        else {
                            updateFeedInfo = false;
                        }
                        if (updateFeedInfo) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                case 19: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(selectedItem.uri);
                                // Direct deletion when bound; the intent path is used only for an
                                // unbound cache service.
                                break;
                            }
                            Intent deleteIntent = new Intent("com.mivorio.dev662530.app757573.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

                default:
                    return super.onContextItemSelected(item);
            }
            // Any group listed above counts as handled.
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Returns the shuffle mode from preferences, the playlist, the service, or the default.
     * @return the shuffle mode
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        // Preferences are read first, giving SEQUENTIAL when the key is absent; the playlist,
        // service and default fallbacks apply only if that read leaves null. A stored name that is
        // not a constant makes valueOf throw IllegalArgumentException.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREFS_PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Returns the repeat mode from preferences, the playlist, the service, or the default.
     * @return the repeat mode
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        // Same order of sources as getSavedShuffleMode, with OFF when the key is absent.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREFS_REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Save the current position of the list and the current track.
     */
    private void saveListPosition() {
        // Stores the first fully visible row, or 0 when none is fully visible, in this activity's
        // own preferences file, separate from PREFS_NAME; setupTrackList reads listIndex back.
        // commit writes the file before returning.
        if (layoutManager != null) {
            int currentVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentVisibleIndex == RecyclerView.NO_POSITION) {
                currentVisibleIndex = 0;
            }
            SharedPreferences stationsPref = getPreferences(MODE_PRIVATE);
            if (stationsPref != null) {
                SharedPreferences.Editor prefEditor = stationsPref.edit();
                if (prefEditor != null) {
                    prefEditor.putInt("listIndex", currentVisibleIndex);
                    // Playback state and current index are saved alongside only when a playlist
                    // exists.
                    if (playlist != null) {
                        prefEditor.putString("playerState", playlist.playbackState.name());
                        prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefEditor.commit();
                }
            }
        }
    }

    // Is this playlist the playlist in the audio service?
    private boolean isPlaylistActive() {
        // True only when the service exists and its playlist is the same as this one; buttons,
        // seek bar and broadcast handling all depend on it.
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    // Checks if this process can modify system settings
    private boolean canWriteSettings() {
        // Below API 23 there is no separate write-settings grant, so it counts as allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the info dialog and the progress dialog; onPrepareDialog fills the first and
        // starts the fetch for the second.
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
                // views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel keeps a recreated activity
                                // from reopening the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch, forgets the item and removes the dialog so
                        // the next request builds a fresh one; with no task running, this listener
                        // changes nothing.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            Audio276237.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every show. For the info dialog each metadata section hides its heading, divider
        // and text when its string is null or empty and shows them otherwise; for the progress
        // dialog it picks and starts the fetch.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title falls back to track_has_no_title.
                    if ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                    else {
                        titleView.setText(trackInfoTitle);
                    }
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist section; fillTrackInfo sets artist, album and year to empty strings, so
                // these three sections are hidden for every result it produces.
                if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                // Album section, same hide-or-show rule as the artist.
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                // Year section, same rule.
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                // Stream status section, filled only for real stream metadata.
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                // Description section; the scroll restore below runs only when a description
                // exists.
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after layout, when the content height
                            // is known; trackInfoScrollY is 0 for a new dialog and the saved
                            // offset after recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Show a progress dialog while the track info is obtained.
            final AudioItem requestedItem = gettingTrackInfo;
            // requestedItem is a final copy so the posted runnables below still have it after
            // gettingTrackInfo is cleared.
            if (requestedItem != null) {
                // A live stream is queried only when its URL differs from lastFailedUrl. Otherwise
                // the info dialog opens with empty metadata.
                if (requestedItem.source.isLiveStream()) {
                    if (isNewHtml(requestedItem.uri)) {
                        gettingTrackInfo = requestedItem;
                        // The task is kept in trackInfoTask so cancelling the progress dialog can
                        // stop it.
                        TrackInfoFetchTask trackInfoLoader = new TrackInfoFetchTask(new Audio276237MetadataListener(this, requestedItem));
                        trackInfoTask = trackInfoLoader;
                        trackInfoLoader.execute(requestedItem.uri);
                    }
                    else {
                        // showTrackInfo with LoadResult.empty() fills only the title and the
                        // description.
                        showTrackInfo(requestedItem, LoadResult.empty());
                    }
                }
                else {
                    gettingTrackInfo = requestedItem;
                    TrackInfoListener listener = new Audio276237TrackInfoListener(this, requestedItem);
                    // Assets are opened as file descriptors from the asset manager; other items
                    // pass their uri to LocalTrackInfoTask.
                    if (requestedItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String path = requestedItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // Worked example: folder "music" and uri "a.mp3" open "music/a.mp3"; a
                            // null or empty folder opens "a.mp3".
                            String assetPath = ((folder != null) && !"".equals(folder)) ? folder + "/" + path : path;
                            assetTask.execute(getAssets().openFd(assetPath));
                        }
                        catch (IOException e) {
                            // On failure the fetch state is cleared and the info dialog still
                            // opens, with empty metadata.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(requestedItem, LoadResult.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        LocalTrackInfoTask fileTask = new LocalTrackInfoTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(requestedItem.uri);
                    }
                }
            }
            else if (handler != null) {
                // Without an item there is nothing to fetch, so the progress dialog is removed;
                // posting defers that until this prepare call has returned.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Called when a fetch finishes or is skipped. It clears the fetch state at once and posts the
     * dialog swap to the UI thread: remove the progress dialog, fill the fields, reset the scroll,
     * set showingTrackInfo and then show the info dialog. The flag must be set before showDialog,
     * because onPrepareDialog fills the view only while it is true.
     */
    void showTrackInfo(final AudioItem item, final LoadResult metadata) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // Copies the item and its metadata into the fields shown by the track info dialog
    private void fillTrackInfo(AudioItem item, LoadResult metadata) {
        // Only real metadata adds stream details. LoadResult.empty() is compared by reference.
        if ((metadata != null) && (metadata != LoadResult.empty())) {
            // Worked example: item title R and song title S give R, two line separators, then S;
            // an empty song title leaves just R.
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            // Five lines: online or offline, current and unique listeners, peak, maximum and
            // bitrate.
            trackInfoShoutcast =
                    ((metadata.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                            lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                            lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                            lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                            lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the item in both cases.
        trackInfoDescription = item.description;
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE only retints the indicator with activeColor and keeps its current drawable;
        // SEQUENTIAL and any other mode reset the shuffle drawable with inactiveColor.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the shuffle mode on the current playlist, the playlist in the service, and the view
     * @param shuffleMode the new shuffle mode
     * @param toastText the text to show in a toast
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            // Shuffling happens only when turning it on; SEQUENTIAL just records the mode.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled on its own only when there is no local list or
                // hasSameOrder reports that it differs from the local one.
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The indicator is updated before the preference is written, and both happen whether or
        // not a playlist exists.
        updateShuffleIcon(shuffleMode);

        // Record the shuffle mode to preferences
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }

        // Menu callers pass null, so only the indicator button shows a toast.
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK swaps in the repeat-one drawable; ALL_TRACKS applies two filters in a row, and
        // the second, activeColor with SRC_IN, is the one that stays.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and the view
     * @param repeatMode the new repeat mode
     * @param toastText the text to show in a toast
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            // Unlike setShuffleMode, the service gets the mode through its own setter rather than
            // by editing its playlist.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Record the repeat mode to preferences
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    private void updateModeIcons() {
        // Both icons follow the stored preferences, not the current playlist.
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }

    private void showYesNoDialog(String question, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        // OK and Cancel share one listener that tells them apart by its which argument; back or a
        // touch outside goes to onCancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(question).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancelListener).create().show();
    }

    // Handles all OnClickListener button actions
    @Override
    public void onClick(View v) {
        // Play hands the whole playlist to the service and asks it to play the current index, or 0
        // without a playlist; prev and next go to the service only when this list is the
        // service's, otherwise they move the local index and redraw.
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // getCurrentIndex can be -1 when no track is current, and that value is
                        // passed on as is.
                        playIntent.putExtra("com.mivorio.dev662530.app757573.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        startService(
                                new Intent(audioService.getPauseAction(), null, this, audioService.getClass())
                        );
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(
                                new Intent(audioService.getStopAction(), null, this, audioService.getClass())
                        );
                    }
                    break;

                case R.id.prev:
                    if (isPlaylistActive()) {
                        startService(
                                new Intent(audioService.getPreviousAction(), null, this, audioService.getClass())
                        );
                    }
                    else if (playlist != null) {
                        // Moving the local index does not start playback; it only changes which
                        // row the adapter marks.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlaylistActive()) {
                        startService(
                                new Intent(audioService.getNextAction(), null, this, audioService.getClass())
                        );
                    }
                    else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle: {
                    // Toggle: SEQUENTIAL becomes SHUFFLE, and any other stored mode becomes
                    // SEQUENTIAL.
                    Playlist.ShuffleMode current = getSavedShuffleMode();
                    if (current == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;

                case R.id.indicator_repeat: {
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode
                    // each time.
                    Playlist.RepeatMode current = getSavedRepeatMode();
                    switch (current) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }
                }
                break;
            }
        }
    }

    // Update the view to reflect the player state
    private void updatePlayButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible; pause shows only when the service is playing
        // and its playlist is this one. Worked example: while another screen's list plays, playing
        // is false, so play shows.
        boolean playing = isPlaying && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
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
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean cacheFileExists(String uri) {
        // False for a missing cache service or a null or empty uri; the short-circuit keeps
        // getFilePath from being called with them.
        return (cacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(cacheService.getFilePath(uri)).exists();
    }

    private boolean isNewHtml(String url) {
        // Null is never new. Any other value is new unless it equals lastFailedUrl.
        return (url != null) && !url.equals(lastFailedUrl);
    }

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having a phone; only PHONE_TYPE_NONE counts as
        // no phone.
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void showRefreshButton() {
        // Expands the refresh item's action view when the menu exists; otherwise it sets
        // startProgressWhenActionReady so onCreateOptionsMenu does it later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        }
        else {
            startProgressWhenActionReady = true;
        }
    }

    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Always cleared, so a pending deferred request is dropped as well.
        startProgressWhenActionReady = false;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Leaves the time visible; does nothing while currentTimeView is still null.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        // Shows zero progress and 0:00; the field lookup happens here because onStop drops the
        // cached bar.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // Hands a newly loaded playlist to the audio service, keeping the current track if it is the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers have already set the playlist field to newPlaylist, so the contentEquals
        // check below compares the service list with the new one.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When contents differ, the new list is handed over only if isSameAs matches;
                // otherwise the method returns and the service keeps its own list.
                if (!servicePlaylist.contentEquals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when it still points at the service's
                    // current item; otherwise the item is searched in the new list by item, then
                    // by uri. Worked example: index 4 no longer holds the playing item and the new
                    // list has it at 7, so 7 becomes current; not found leaves -1 and no index is
                    // set.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    if ((currentTrackIndex == -1) ||
                            !AudioItem.isSameTrack(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrackItem = audioService.getCurrentItem();
                        if (currentTrackItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentTrackItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(currentTrackItem.uri);
                            }
                        }
                        else {
                            currentTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The service's playback state is copied so the new list shows whether its track
                // is playing or paused.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // A service without any playlist takes the new one directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected void onStart() {
        // Binds the player service once and registers the three receivers that onStop unregisters;
        // a null receiver field is what marks a receiver as unregistered.
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBinding) {
            // Set before binding so a second onStart before the connection arrives does not bind
            // twice.
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev662530.app757573.audio.action.START", null, this, AudioService.class);
            // Player type 0 is sent with the bind intent, as the play button does.
            intent.putExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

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
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev662530.app757573.Audio276237.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev662530.app757573.Audio276237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev662530.app757573.Audio276237.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev662530.app757573.Audio276237.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev662530.app757573.Audio276237.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerAppReceiver(playlistReceiver, intentFilter);
            }
        }
        // Refreshes the seek bar for the case where the service is already bound.
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        // Coming back from stopped: an expanded list is expanded again and a saved one reloaded
        // with the 24-hour max age; other statuses request nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio276237_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_EXPIRATION_MILLISECS);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Position is saved here so returning from another screen scrolls back to the same row.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless a save is running, cancels the cache sync, unbinds,
        // stops blinking, unregisters all receivers and drops cached views so onStart finds fresh
        // ones.
        super.onStop();
        if (playlistExpandable && !Audio276237_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            // Only unbinds while bound or binding. Unbinding a connection that is not registered
            // throws IllegalArgumentException.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // onServiceConnected starts the blink again after the next onStart binds.
        stopBlinking();
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // With trackTitleView null, the next updateSeekBar rewrites the title from the service's
        // now-playing text.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh action view and drops any deferred request.
        hideRefreshButton();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The fetch is cancelled with interruption and the service reference dropped; unbinding
        // already happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress until the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Back from the system write-settings screen: if writing is now allowed and a request is
        // pending, the storage permission step follows; a refusal clears the pending request.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
                    setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    // Applies the toolbar text colors to the music controls; -1 selects the theme's color
    private void applyColors(int color) {
        // With -1 and no toolbar theme, activeColor keeps its previous value.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, toolbarTheme));
            }
        }
        else {
            activeColor = color;
        }
        // inactiveColor starts equal to activeColor and is derived from the primary color only
        // when a toolbar theme exists.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getPrimaryColor(this, toolbarTheme), activeColor);
        }
        // These local lookups shadow the fields of the same names, so the cached field views are
        // left unchanged.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
        // -1 means no swatch: the controls background stays, but the text color is still applied.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }
        applyColors(bodyTextColor);
    }

    /**
     * Build a standard label for use in a share intent
     * @param item the track to label
     * @return the standard label for the item
     */
    private String buildTrackLabel(AudioItem item) {
        String trackText;
        // Worked example: title T with album A, artist R and year Y gives "T (A, R, Y)"; artist
        // only gives "T (R)"; no metadata gives "T". A remote item appends a space and its uri.
        // With an empty title only the uri is used, and the metadata is ignored.
        if (item != null) {
            trackText = item.title;
            if ((trackText != null) && (trackText.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    String label = trackText + " (";

                    if (hasAlbum) {
                        label = label + album;
                        if (hasArtist) {
                            label = label + ", " + artist;
                        }
                        if (hasYear) {
                            label = label + ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        label = label + artist;
                        if (hasYear) {
                            label = label + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        label = label + year;
                    }
                    trackText = label + ")";
                }
                if (item.isRemote()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += item.uri;
                }
            }
            else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    trackText = item.uri;
                }
                else {
                    trackText = "";
                }
            }
        }
        else {
            trackText = "";
        }
        // A non-empty result passes through listening_to. An empty one is returned as it is.
        return (trackText.length() > 0) ? getString(R.string.listening_to, trackText) : "";
    }

    /**
     * Set the selected item as the requested type of sound once storage permission is granted
     * @param requestCode the permission request code for the sound type
     * @param itemIndex the index of the track in the playlist
     */
    private void setSoundWithPermission(int requestCode, int itemIndex) {
        // The pending request is recorded first, since the rationale dialog and the system prompt
        // finish later and read it back. Without storage permission it either explains first or
        // asks directly; with permission it sets the sound now and clears the pending fields.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showYesNoDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored code, which equals requestCode, so
                                // onRequestPermissionsResult picks the right sound type.
                                ActivityCompat.requestPermissions(Audio276237.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        }
        else {
            switch (requestCode) {
                case WRITE_EXTERNAL_STORAGE_FOR_RINGTONE_REQUEST:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND_REQUEST:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND_REQUEST:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Acts only on a granted result for one of the three codes, using pendingItemIndex
        // recorded before the prompt; whatever the outcome, the pending fields are cleared.
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_FOR_RINGTONE_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND_REQUEST:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND_REQUEST:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        // Records the request, then asks whether to open the system screen where this app can be
        // allowed to write settings; that screen returns to onActivityResult with
        // REQUEST_CODE_WRITE_SETTINGS.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        String title = getString(R.string.write_settings_permission_request);
        showYesNoDialog(title, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev662530.app757573"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                    }
                    break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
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

    //---------------------- Audio player ---------------------------

    private void updateSeekBar() {
        // Looks the seek bar up again on each call because onStop drops it. The bar is disabled
        // unless this playlist is the service's; otherwise it takes the track's duration, position
        // and time labels, restarts progressUpdater while playing, attaches the seek listener and
        // updates the play buttons.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || !isPlaylistActive()) {
                seekBar.setEnabled(false);
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        // The title is written only when the view cache was cleared, by onStop or
                        // playTrackAt.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    // -1 means the duration is unknown, shown as 0:00.
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this playlist's service track; the
                        // time label follows the drag either way.
                        if (fromUser && (audioService != null)) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    //---------------------- Updating the current track ---------------------------
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when the view is missing, so the title survives into
        // onSaveInstanceState.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setAsSound(int itemIndex, int soundType) {
        // Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
        // and a phone radio for ringtones; each failed check shows its own toast. Then
        // SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(itemIndex)) {
                    selectedItem = playlist.getItem(itemIndex);
                }
                if (selectedItem != null) {
                    if (selectedItem.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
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
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        String result;
        // Maps the three RingtoneManager types to their names; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    //---------------------- Controlling the playlist ---------------------------

    /**
     * Starts playing the track at the given position
     * @param position the position of the track in the playlist
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            // The index is set before the service gets the list, so the service sees this track as
            // current.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; without an adapter or a service nothing plays.
        AudioItem selectedItem = (adapter != null) ? adapter.getItem(position) : null;
        if ((selectedItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev662530.app757573.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cache makes the next updateSeekBar write the new title.
            trackTitleView = null;
            // If not yet bound, the same play intent also binds, and onServiceConnected then
            // refreshes the seek bar.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    private void setupTrackList() {
        // Creates the adapter once and later only swaps its playlist, scrolls to the row saved by
        // saveListPosition, and, when a refresh is pending, starts track 0 only if the service is
        // stopped or paused on another list.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio276237));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                int indexToShow = pref.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(indexToShow);
                }
            }
            if (needRefresh && (playlist != null) && (audioService != null)) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrackAt(0);
                }
                needRefresh = false;
            }
        }
    }

    /**
     * Registered in onStart for ringtone-set and error broadcasts from SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev662530.app757573.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded list replaces the field,
     * keeps the stored modes and is synced to the service and the list view; a failed load
     * triggers expansion; an ERROR_EXPANDING status hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev662530.app757573.Audio276237.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Is the playlist the same as the one in the service?
                boolean isServicePlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist loaded = Audio276237_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    playlist = loaded;// Always replace
                    playlist.repeatMode = repeatMode;// But not the playlist modes.
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupTrackList();
                    updateModeIcons();
                    // Only the loaded path saves again; an expansion was already asked to save
                    // through SAVE_AFTER_EXPANDING.
                    savePlaylistFile();

                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();
                    // A paused track of this list resumes blinking.
                    if ((audioService != null) && isPlaylistActive()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev662530.app757573.Audio276237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Load was attempted and failed, so build the playlist instead
                expandPlaylist();
            }
            else if ("com.mivorio.dev662530.app757573.Audio276237.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isServicePlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist expanded = Audio276237_PlaylistManager.getPlaylist();
                if (expanded != null) {
                    playlist = expanded;// Always replace
                    playlist.repeatMode = repeatMode;// But not the playlist modes.
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupTrackList();
                    updateModeIcons();

                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshButton();
            }
            else if (!"com.mivorio.dev662530.app757573.Audio276237.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev662530.app757573.Audio276237.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Status names arrive as strings and are mapped back to PlaylistStatus with
                // valueOf.
                String stringStatus = intent.getStringExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    // A status name that is not a PlaylistStatus constant is ignored.
                    PlaylistStatus status;
                    try {
                        status = PlaylistStatus.valueOf(stringStatus);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;

                        default:
                            break;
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
     * Every broadcast is ignored while this playlist is not the service's. State changes adjust
     * title, buttons, seek bar and blinking, then redraw the list; position and now-playing text
     * update their views; errors replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlaylistActive()) {
                if ("com.mivorio.dev662530.app757573.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
                    // A missing STATE extra, or one that is not a PlaybackState name, is ignored.
                    if (stateName == null) {
                        return;
                    }
                    AudioService.PlaybackState playbackState;
                    try {
                        playbackState = AudioService.PlaybackState.valueOf(stateName);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    // Preparing clears progress and shows pause ahead of playback; Stopped resets
                    // the bar; Playing restarts the seek bar updates; Paused starts blinking.
                    switch (playbackState) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        case Stopped:
                            resetSeekBar();
                            updatePlayButtons(false);
                            stopBlinking();
                            // Stopping blanks the title unless it already shows no_track.
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev662530.app757573.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev662530.app757573.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev662530.app757573.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track; text arriving after a stop is blanked unless
                    // no_track is already shown.
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    }
                    else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                }
                else if (!"com.mivorio.dev662530.app757573.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev662530.app757573.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the player and the files on disk
    final class CacheSyncTask extends AsyncTask {
        Audio276237 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // cachingEnabled holds CachePreferences.isAutoDelete(); while it is false, every
                // complete cache entry of the list is marked incomplete whether or not its file
                // exists.
                boolean cachingEnabled = CachePreferences.isAutoDelete();
                boolean download = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When this list is not the service's, items are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int index = 0; (index < size) && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A completed download whose file is gone is no longer complete
                                if (cacheItem.complete && !(cachingEnabled && activity.cacheFileExists(uri))) {
                                    activity.cacheService.setComplete(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only with auto download on, and
                                // never for live streams or items that are not downloadable.
                                if (download && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) &&
                                        (!isPlaying || !isCurrentTrack)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track gets STREAMING or PLAYING while the service plays
                            // and PAUSED while paused; a stopped service changes nothing here.
                            if (isPlaying && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player service only the completeness check runs.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int index = 0; (index < size) && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).complete
                                    && !(cachingEnabled && activity.cacheFileExists(uri))) {
                                activity.cacheService.setComplete(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                changed = false;
            }

            // The changed flag is boxed because the untyped AsyncTask returns an Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread; the list is redrawn only when an item changed and the task
            // was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
