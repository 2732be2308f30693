/*
 * Shows a playlist of audio tracks in a RecyclerView and controls playback through an AudioService
 * it binds to, using an AudioCacheService for download and cache state whenever one is connected.
 * onStart binds the playback service and registers three broadcast receivers, onStop undoes all of
 * that, and the service's broadcasts drive the seek bar, time labels, title and play/pause
 * buttons. The playlist is either built at once from resource arrays or loaded and expanded by
 * Audio276258_PlaylistManager, whose broadcasts replace the `playlist` field and push it into the
 * service through syncPlaylists. Context menu actions pass through a write-settings step and then
 * a storage-permission step before a track becomes a ringtone, notification or alarm sound, and
 * track details are fetched in background tasks and shown in managed dialogs whose state is saved
 * in the instance Bundle. Shuffle and repeat modes are stored in shared preferences and read back
 * from there each time they are needed.
 */
package com.mivorio.dev662530.app757573;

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
import android.text.format.DateUtils;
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

public class Audio276258 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Keys for the instance-state Bundle; each one is written in onSaveInstanceState and read back
     * in onCreate, so a key must be changed in both places together.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * These three keys are used in the activity's private preferences, not the Bundle:
     * saveListState writes them and setupList reads LIST_INDEX back to restore the scroll
     * position.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE= "playerState";
    private static final String CURRENT_TRACK= "currentTrack";

    // Request code for the system "modify system settings" screen
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialog API: DIALOG_GET_TRACK_INFO is the indeterminate progress dialog
     * shown while metadata loads, and DIALOG_TRACK_INFO is the result dialog that onPrepareDialog
     * fills from the trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Background pass over the shown playlist that reconciles cache entries with the files on disk
     * and with what the playback service reports, returning TRUE when it wrote anything. Both
     * branches clear the complete flag of entries whose file has disappeared; only the branch with
     * a service also starts queued downloads and corrects playing and paused statuses.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Object, Boolean>
    {
        /**
         * Outer activity the task reads from; doInBackground dereferences it without a null check,
         * so it has to be assigned before execute() is called.
         */
        Audio276258 activity;

        @Override
        protected final Boolean doInBackground(Object... params)
        {
            // Set on every setComplete or setStatus call, even one that writes the status already
            // stored, so a list whose current track is playing makes each pass return TRUE.
            boolean changed = false;

            if(activity.playlist != null && activity.audioCache != null)
            {
                // The auto-download preference is read once per pass; when it is on, QUEUED
                // entries are started in the loop below.
                boolean startQueued = CachePreferences.isAutoDownloadEnabled();

                if(activity.audioService != null)
                {
                    // isActiveList is true when the service holds this same list; only then does
                    // the service's current item correspond to a row here. Otherwise activeItem is
                    // the AudioItem.empty() placeholder that every row is compared against.
                    boolean isActiveList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem activeItem = isActiveList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for(int i = 0; i < count; i++)
                    {
                        // Cancellation is checked before each item, so cancel(true) from onStop
                        // ends the loop between rows; AsyncTask then calls the empty onCancelled
                        // instead of onPostExecute, and changes already written stay in the cache.
                        if(isCancelled())
                            break;

                        AudioItem next = activity.playlist.getItem(i);
                        // A null row is skipped rather than ending the pass.
                        if(next == null)
                            continue;

                        String uri = next.uri;
                        boolean isCurrent = next.isSameAs(activeItem);

                        if(activity.audioCache.hasItem(uri))
                        {
                            CacheItem cacheItem = activity.audioCache.getItem(uri);
                            // Clear the completed flag unless the cached file is confirmed to exist
                            if(cacheItem.complete && !activity.cacheFileExists(uri))
                            {
                                activity.audioCache.setComplete(uri, false);
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Start queued items
                            if(startQueued && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                // Live streams and items that are not downloadable stay QUEUED.
                                // The two false flags match the ones the offline-download menu
                                // action passes.
                                if(next.isDownloadable() && !next.source.isLiveStream())
                                    activity.audioCache.download(next.uri, false, false);
                            }
                            else if(cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING)
                            {
                                // It's not actually playing since this is not the active track
                                if(!isActiveList || !isCurrent)
                                {
                                    // A row whose status still says PLAYING or STREAMING while it
                                    // is not the service's current track is reset to STOPPED, so
                                    // at most the current row can show as active.
                                    activity.audioCache.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // If the service has the same playlist, then we can look at audioService
                        // to see what is playing and update the playing item in the cache
                        if(isActiveList && isCurrent)
                        {
                            // Playing is checked before paused, and streaming is checked inside
                            // playing; for example a current remote item being streamed becomes
                            // STREAMING. A current track that is neither playing nor paused keeps
                            // the status it had.
                            if(activity.audioService.isPlaying())
                            {
                                if(activity.audioService.isStreaming())
                                {
                                    activity.audioCache.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                }
                                else
                                {
                                    activity.audioCache.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            }
                            else if(activity.audioService.isPaused())
                            {
                                activity.audioCache.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // With no service connected only the file-existence check runs; playback
                    // statuses are left as they are because there is no way to tell which row is
                    // current.
                    int count = activity.playlist.size();
                    for(int i = 0; i < count; i++)
                    {
                        if(isCancelled())
                            break;

                        AudioItem next = activity.playlist.getItem(i);
                        if(next == null)
                            continue;

                        String uri = next.uri;
                        if(activity.audioCache.hasItem(uri))
                        {
                            CacheItem cacheItem = activity.audioCache.getItem(uri);
                            // Clear the completed flag unless the cached file is confirmed to exist
                            if(cacheItem.complete && !activity.cacheFileExists(uri))
                            {
                                activity.audioCache.setComplete(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            // The boxed result is never null, so the unboxing in onPostExecute cannot throw.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Boolean result)
        {
            // Runs on the main thread. The list is redrawn only when the pass changed something
            // and the view exists; notifyDataSetChanged redraws every row because the task does
            // not record which rows changed.
            if(isCancelled())
                return;

            if(!result)
                return;

            if(activity.recyclerView == null)
                return;

            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if(adapter != null)
                adapter.notifyDataSetChanged();
        }

        /**
         * There is nothing to undo here: changes written before cancellation stay in the cache,
         * but the list is not redrawn for them.
         */
        @Override
        protected final void onCancelled()
        {

        }
    }

    private static boolean firstRun = true;

    /**
     * Shared by every instance of the activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static MivorioActivity.ParentLookup parentLookup = new MivorioActivity.ParentLookup();

    /**
     * Text shown in the track-info dialog. showTrackInfo fills these fields, onPrepareDialog
     * copies them into the views, and they travel through the Bundle so the dialog can be rebuilt
     * after recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view of the track-info dialog, kept from onCreateDialog so onPrepareDialog and
     * onSaveInstanceState can reach its child views.
     */
    private View trackInfoView;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored.
     */
    private String statusText;
    /**
     * Vertical scroll offset of the dialog's ScrollView: read in onSaveInstanceState, applied
     * after the description is shown, and reset to 0 for each newly fetched dialog.
     */
    int trackInfoScrollY;

    /**
     * Index handed to DefaultNames.getName for share text when no track is known.
     */
    int defaultNameIndex = -1;

    private AudioService audioService;
    private AudioCacheService audioCache;
    /**
     * Tracks whether cacheConnection currently has a cache service; onServiceDisconnected clears
     * it.
     */
    private boolean cacheBound;
    /**
     * pendingSoundType and pendingPosition remember a sound request across the settings screen,
     * the rationale dialog and the permission callback. -1 means no request is under way, and
     * every path that ends a request (grant, denial, cancel) sets both back to -1.
     */
    private int pendingSoundType = -1;
    private int pendingPosition = -1;
    /**
     * Overwritten in onStart from PodcastPreferences before anything else runs.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The list this screen shows. onServiceConnected may replace it with the service's own
     * instance, and PlaylistManager broadcasts replace it with a newly loaded or expanded list.
     */
    private Playlist playlist;
    private CacheSession cacheSession;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    /**
     * Kept so onStop can cancel it and drop the reference.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * Running metadata fetch. It is set when onPrepareDialog starts a task and cleared when the
     * result arrives, when the progress dialog is cancelled, or in onDestroy.
     */
    TrackInfoTask metadataTask;
    private SeekBar seekBar;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * One toast reused by showToast, so quick taps on the shuffle or repeat indicator replace the
     * message instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * toolbarColor is the swatch color last applied to the controls bar. activeColor and
     * inactiveColor keep their initial values until applyColors runs in onCreate.
     */
    private int toolbarColor;
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBinding is set when bindService is issued and serviceBound when onServiceConnected
     * arrives; onStart binds only if neither is set, and onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gate which sound and share entries onCreateItemContextMenu adds and which selections
     * onContextItemSelected acts on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareTrackAllowed = false;

    /**
     * When true, onCreateOptionsMenu pins the share action to the toolbar with its icon; otherwise
     * the share item is removed from the menu.
     */
    private boolean showShareAction = false;
    /**
     * Toggled on every blinkTimer tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    /**
     * URL compared against by isNewError; restored from the Bundle. volatile makes a write from
     * another thread visible to that check on the main thread.
     */
    volatile String lastFailedUrl;
    /**
     * Item whose details are being fetched. Non-null means the progress dialog should be showing;
     * it is saved as a Parcelable so onPrepareDialog can start the fetch again after recreation.
     */
    AudioItem pendingItem;
    /**
     * True from the moment showTrackInfoDialog opens the result dialog until the user presses OK
     * or cancels it.
     */
    boolean showingTrackInfo;
    private int rotation = -1;

    /**
     * Hands the current list to the manager through its static setter rather than through the
     * intent, setting it before the SAVE service is started; the manager writes it to the JSON
     * file named in the extra.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev662530.app757573.Audio276258.PlaylistManager.action.SAVE", null, this,
                Audio276258_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", "Audio276258_playlist.json");
        Audio276258_PlaylistManager.setPlaylist(playlist);

        startService(intent);
    }

    /**
     * On connect the service reference is stored, the controls are refreshed, and the playlists
     * are reconciled: if the service already holds a non-empty list that isSameAs ours, our field
     * takes the service's instance, and otherwise the service receives ours.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();
            refreshProgressState();

            // A service that is already paused on this list when it connects blinks the time, just
            // as a Paused broadcast would.
            if(isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            // See if we need to initialize the audio service
            if(playlist != null && audioService != null)
            {
                Playlist tempList = audioService.getPlaylist();
                if(tempList != null && tempList.size() != 0)
                {
                    // After this assignment the activity and the service share one Playlist
                    // object, so an index change made by either one is seen by both.
                    if(playlist.isSameAs(tempList))
                    {
                        playlist = tempList;
                        audioService.startPosition = 0;
                        // refreshCacheState always returns false, so auto play is switched off on
                        // this path as well as on the one below.
                        audioService.setAutoPlay(refreshCacheState());
                        refreshCacheState();

                        // The adapter is swapped to the service's instance so the rows reflect the
                        // list the service will advance.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(tempList);
                    }
                }
                else
                {
                    // The service had no list or an empty one, so it takes ours.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(refreshCacheState());
                }

                refreshCacheState();

                // When a first-track start is requested it happens once the service is ready, and
                // the flag is cleared so it happens only once.
                if(autoSeekPending)
                {
                    playTrack(0);
                    autoSeekPending = false;
                }
            }

            // Indicators are repainted from the stored preferences on every connect.
            updateShuffleIndicator(currentShuffleMode());
            updateRepeatIndicator(currentRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; the audioService field keeps its previous value.
            serviceBound = false;
        }
    };

    /**
     * Stores the cache service reference and asks it to save into the given file name. On
     * disconnect the cache session is dropped along with the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCache = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;

            audioCache.requestSave("Audio276258_cache.dat");
            refreshCacheState();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheSession = null;
            refreshCacheState();
        }
    };

    /**
     * Set when a configuration change retains this instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick flips the label; blinkOn starts false, so the first tick hides the time
            // and the next one shows it again.
            if (currentTimeView != null)
            {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Set when showRefreshItem runs before the menu exists, so onCreateOptionsMenu starts the
     * spinner once refreshItem is available; the value survives recreation through the Bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; it is true only for playlists
     * the manager expands.
     */
    private boolean needRefreshAction;
    /**
     * True when the playlist comes from the manager (loaded or expanded) rather than being built
     * here from resource arrays; onRestart and onStop act only in that case.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is started once both the list and the service are ready; onCreate
     * always clears it.
     */
    private boolean autoSeekPending;

    /**
     * Wires up the controls, restores dialog and menu state from the Bundle, then chooses how the
     * playlist arrives, and finally sets the volume stream, ad, display rotation and colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Title
        setToolbarTitle(R.string.Audio276258_activity_title);

        // Controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null)
        {
            // NO_ID lets the inflated root keep the id from its own layout, which
            // onToolbarSwatchReady looks up later.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Buttons are looked up only while still null, the same lazy pattern
        // updatePlayPauseButtons uses; every control sends its clicks to onClick.
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if(button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.next);
        if(button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if(button != null)
            button.setOnClickListener(this);

        // List
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list view is used without a null check, so the layout must contain it. Fixed size
        // tells RecyclerView that adapter changes do not resize the view itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoPending;
        if(savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastFailedUrl = savedInstanceState.getString(LAST_BAD_HTML);
            pendingItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A pending fetch and an open result dialog both count as track info in progress; this
            // decides the maximum age passed to loadPlaylist below.
            trackInfoPending = pendingItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            // A restored status text is written back to the title view at once, so the title
            // survives rotation before the service reconnects.
            if(statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        else
        {
            trackInfoPending = false;
        }

        autoSeekPending = false;

        // Three paths: if the manager is already loading, wait for its broadcast (on a fresh start
        // compute expandability first, and show the spinner if it is expanding); if the list is
        // expandable, ask the manager to load it from the file; otherwise build it here
        // synchronously from resource arrays.
        if(Audio276258_PlaylistManager.isLoading(this))
        {
            if(savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio276258_track_types, R.array.Audio276258_track_files);
            if(Audio276258_PlaylistManager.isExpanding(this))
                showRefreshItem();
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio276258_track_types, R.array.Audio276258_track_files);

            if(playlistExpandable)
            {
                // The playlist will come back with an event when it's ready
                needRefreshAction = true;

                // Reload at once while track info is involved, otherwise allow a day-old playlist
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // The local list takes its shuffle and repeat modes from the preferences, so it
                // agrees with the indicators; addTracks returns the expander that is used from
                // then on. expandPlaylist uses the same id string.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio276258/playlist_757573_662530_276258";
                expander = expander.addTracks(this,
                                R.array.Audio276258_track_files, R.array.Audio276258_track_titles,
                                R.array.Audio276258_track_descriptions, R.array.Audio276258_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = currentRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                // No broadcast follows the synchronous build, so the adapter is attached here.
                setupList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showAd(this, contentAdLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The display rotation is recorded once, at creation.
        if(display != null)
            rotation = display.getRotation();

        // -1 makes applyColors take the text color from the toolbar theme; onToolbarSwatchReady
        // calls it again later with a real color.
        applyColors(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The item is stored only when present, so onCreate's getParcelable returns null when
        // nothing was pending.
        if(pendingItem != null)
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        outState.putString(LAST_BAD_HTML, lastFailedUrl);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read live from the open dialog and written only while it is
        // showing; on restore getInt falls back to 0.
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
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

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // An in-flight metadata fetch is cancelled with interruption, and the references to the
        // pending item and the service are dropped.
        if(metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is mapped back to a RingtoneManager type, and setSound is retried with
        // the stored position; any other code goes to the superclass.
        switch (requestCode)
        {
            // The request code is the sound type passed in setSoundWithPermission. An empty result
            // array means the request was interrupted and counts as a denial.
            case RINGTONE:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case NOTIFICATION_SOUND:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case ALARM:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Cleared after every result, granted or not, including codes handled by the superclass.
        pendingSoundType = -1;
        pendingPosition = -1;
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and (for ringtones) a device with telephony; then it starts SetRingtoneService with the
     * item, the playlist folder and the type. Each failed check shows a long toast; for example
     * position 5 on a three-item list gives a null item and the "could not get selected item"
     * message.
     */
    private void setSound(int position, int ringtoneType)
    {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            AudioItem item = null;

            Playlist playlist = this.playlist;
            if(playlist != null)
            {
                item = playlist.isValidIndex(position) ?
                        playlist.getItem(position) : null;
                if(item != null)
                {
                    if(item.source.isLiveStream())
                    {
                        Toast toast = Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else if(!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast toast = Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else
            {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else
        {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Any type other than the three RingtoneManager constants throws IllegalArgumentException;
     * callers in this class pass only those three.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        String name;
        switch(ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only manager-driven lists refresh on return: an EXPANDED status starts a new expansion
        // and a SAVED status reloads with a one-day limit, while any other status leaves the list
        // alone.
        if(playlistExpandable)
        {
            AdManager.refresh();

            // Coming back, it may be time to refresh the playlist
            PlaylistStatus status = Audio276258_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if(status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    /**
     * Hands the manager an empty list carrying the id, modes and owner class, then asks its
     * service to fill it from the four resource arrays and save it to the JSON file afterwards.
     * The refresh spinner stays up until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides
     * it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev662530.app757573.Audio276258.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio276258_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio276258/playlist_757573_662530_276258";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio276258_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio276258_track_files);
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio276258_track_titles);
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio276258_track_descriptions);
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio276258_track_types);
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", "Audio276258_playlist.json");
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshItem();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * The manager's answer comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the
     * receiver fall back to expandPlaylist.
     */
    private void loadPlaylist(long stalePeriodMillisecs)
    {
        Intent intent = new Intent("com.mivorio.dev662530.app757573.Audio276258.PlaylistManager.action.LOAD", null,
                this, Audio276258_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", "Audio276258_playlist.json");
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.MAX_AGE_MILLISECS", stalePeriodMillisecs);
        startService(intent);
    }

    /**
     * The share action is pinned when showShareAction is set and removed otherwise; the refresh
     * item is kept only when needRefreshAction is set. With the item removed refreshItem stays
     * null, so showRefreshItem and hideRefreshItem only change startProgressWhenReady.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    int icon = R.drawable.ic_share_black_24dp;
                    shareItem.setIcon(icon);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is started now.
            if(startProgressWhenReady)
                showRefreshItem();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Radio checks are set from the stored preferences each time the menu opens, so they follow
     * changes made from the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem optionsTop = menu.findItem(R.id.shuffle_mode);
        if(optionsTop != null)
        {
            SubMenu options = optionsTop.getSubMenu();
            if (options != null)
            {
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                optionsTop = options.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(optionsTop != null)
                    optionsTop.setChecked(true);
            }
        }

        optionsTop = menu.findItem(R.id.repeat_mode);
        if(optionsTop != null)
        {
            SubMenu options = optionsTop.getSubMenu();
            if(options != null)
            {
                Playlist.RepeatMode repeatMode = currentRepeatMode();

                int whichId;
                switch(repeatMode)
                {
                    case OFF:
                        whichId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        whichId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        whichId = R.id.repeat_mode_all;
                        break;

                    // A value not listed falls back to checking "off".
                    default:
                        whichId = R.id.repeat_mode_off;
                }

                optionsTop = options.findItem(whichId);
                if(optionsTop != null)
                    optionsTop.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Shuffle items do not set handled, so they are also passed on to the superclass; repeat
        // items count as handled only when a playlist exists.
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_all:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.refresh:
            {
                // The scroll position is saved before the list is replaced by the expansion.
                saveListState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.goto_current_track:
            {
                // This item always shows the "no current track" toast.
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }

            case R.id.share:
            {
                // With a playing track the service's now-playing text is wrapped in listening_to
                // and, for a remote item, the URI is appended after the wrapped text. For example
                // title "Song" and URI u give listening_to("Song") followed by " u". Otherwise the
                // playlist's current item is used, and finally a default name.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    // A title equal to the no_track string counts as no title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        nowPlayingText = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (nowPlayingText.length() > 0) nowPlayingText += " ";
                        nowPlayingText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }

                if(nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to, DefaultNames.getName(this, defaultNameIndex));

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the row position and the group id carries the action, matching how
        // onCreateItemContextMenu adds entries. -1 goes straight to the superclass.
        int position = item.getItemId();
        AudioItem audioItem;
        boolean handled;

        if(position != -1)
        {
            switch (item.getGroupId())
            {
                // Each sound action first checks its flag, then goes straight to the
                // storage-permission step if the app can write settings, or otherwise asks the
                // user to grant that first.
                case RINGTONE:
                {
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(RINGTONE, position);
                        }
                        else
                        {
                            requestWriteSettings(RINGTONE, position);
                        }
                    }
                    break;
                }

                case NOTIFICATION_SOUND:
                {
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(NOTIFICATION_SOUND, position);
                        }
                        else
                        {
                            requestWriteSettings(NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                }

                case ALARM:
                {
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(ALARM, position);
                        }
                        else
                        {
                            requestWriteSettings(ALARM, position);
                        }
                    }
                    break;
                }

                case SHARE_TRACK:
                {
                    if(shareTrackAllowed)
                    {
                        Intent sendIntent = null;

                        Playlist playlist = this.playlist;
                        if (playlist != null)
                        {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                String nowPlayingText = getNowPlayingText(audioItem);
                                // An item with neither title nor URI gives an empty text, so the
                                // default name is used instead.
                                if (nowPlayingText.length() == 0)
                                    nowPlayingText = getString(R.string.listening_to, DefaultNames.getName(this, defaultNameIndex));

                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else
                            {
                                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                        else
                        {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }

                        if (sendIntent != null)
                            startActivity(sendIntent);
                    }
                    break;
                }

                case TRACK_INFO:
                {
                    Playlist playlist = this.playlist;
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioItem.source.isLiveStream();
                            // Storing the item and showing the progress dialog is all that happens
                            // here; onPrepareDialog starts the actual fetch.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                }

                case DOWNLOAD:
                {
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);
                        // Only downloadable items that are not live streams qualify. A connected
                        // cache is called directly; otherwise AudioCacheService is started with a
                        // DOWNLOAD intent. The direct call's last argument (true here, false for
                        // offline) matches the AUTOPLAY extra sent on the intent path.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream())
                        {
                            if(audioCache != null)
                            {
                                audioCache.download(audioItem.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev662530.app757573.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev662530.app757573.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }

                case DOWNLOAD_FOR_OFFLINE:
                {
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream())
                        {
                            if(audioCache != null)
                            {
                                audioCache.download(audioItem.uri, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev662530.app757573.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev662530.app757573.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case STOP_DOWNLOAD:
                {
                    // Stopping a download needs a connected cache; there is no intent route for
                    // it.
                    if (playlist != null && audioCache != null)
                    {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioCache.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                case DELETE_FILE:
                {
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            // Deletion goes to the connected cache or, without one, to a DELETE
                            // intent for the same URI.
                            if(audioCache != null)
                            {
                                audioCache.deleteItem(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev662530.app757573.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case PREVIEW:
                {
                    // Preview and play both start the row through playTrack.
                    playTrack(position);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                }

                case PLAY_TRACK:
                {
                    playTrack(position);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                }

                case PAUSE_TRACK:
                {
                    if (audioService != null && playlist != null)
                    {
                        // Pause and stop act only on the row the service is currently playing from
                        // our list; auto play is turned off and the start position is reset before
                        // the intent is sent.
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        if (isCurrent)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case STOP_TRACK:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        if (isCurrent)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case REMOVE_PROGRESS:
                {
                    // For the current row the service seeks to 0 and the cache progress is
                    // cleared; for any other row only the cache progress is cleared, and that
                    // requires a cache. For example, row 3 that is not current, with a cache
                    // connected, gets setProgress(uri, 0) and the list is redrawn.
                    if (audioService != null && playlist != null)
                    {
                        boolean changed;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);
                            if(audioCache != null)
                                audioCache.setProgress(playlist.getUri(position), 0);

                            changed = true;
                        }
                        else if(audioCache != null)
                        {
                            // Update audio cache so that the restart position is cleared
                            audioCache.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                        else
                        {
                            changed = false;
                        }

                        if(changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                default:
                    // An unknown group returns the superclass result directly; every known group
                    // reports handled even when its checks stopped it from acting.
                    return super.onContextItemSelected(item);
            }

            handled = true;
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The scroll position and playback state are saved on each pause.
        saveListState();
        retainingInstance = false;
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder;
        // Both buttons share one listener, which tells them apart by the `which` value; the cancel
        // listener covers dismissal by back press or a touch outside the dialog.
        builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    private void requestWriteSettings(int type, int position)
    {
        // The request is remembered before the dialog opens, so onActivityResult can resume it
        // when the settings screen returns.
        pendingSoundType = type;
        pendingPosition = position;

        DialogInterface.OnClickListener clickListener =
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev662530.app757573"));
                                // The result comes back to onActivityResult under
                                // REQUEST_WRITE_SETTINGS.
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                // Declining ends the request, so both pending values go back to
                                // -1.
                                pendingSoundType = -1;
                                pendingPosition = -1;
                                break;
                            }
                        }
                    }

                };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingSoundType = -1;
                        pendingPosition = -1;
                    }

                };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, clickListener, cancelListener);
    }

    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        // Before API 23 (M) no runtime grant exists, so writing is treated as allowed.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // resultCode is not used; the grant is checked again directly, and the request resumes
        // only if both pending values are still set.
        if(requestCode == REQUEST_WRITE_SETTINGS)
        {
            if(canWriteSettings())
            {
                if(pendingSoundType != -1 && pendingPosition != -1)
                    setSoundWithPermission(pendingSoundType, pendingPosition);
            }
            else
            {
                pendingSoundType = -1;
                pendingPosition = -1;
            }
        }

        // Other request codes are passed on after the write-settings case.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step after WRITE_SETTINGS: the storage permission. The sound type doubles as the
     * permission request code, so onRequestPermissionsResult can map it back to a RingtoneManager
     * type.
     */
    private void setSoundWithPermission(int soundType, int position)
    {
        // Stored first so the rationale dialog's positive button and onRequestPermissionsResult
        // can use them later.
        pendingSoundType = soundType;
        pendingPosition = position;

        if(ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog appears only when the system asks for it; otherwise the
            // permission is requested at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener clickListener =
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch(which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    ActivityCompat.requestPermissions(Audio276258.this,
                                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingSoundType);
                                    break;
                                }

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                {
                                    pendingSoundType = -1;
                                    pendingPosition = -1;
                                    break;
                                }
                            }
                        }

                    };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingSoundType = -1;
                                pendingPosition = -1;
                            }

                        };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, clickListener, cancelListener);
            }
            else
            {
                // Callback is onRequestPermissionsResult
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        }
        else
        {
            // Already granted: the type is mapped and setSound is called directly. A type other
            // than the three sound groups does nothing, but the pending values are still cleared.
            switch (soundType)
            {
                case RINGTONE:
                    setSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_SOUND:
                    setSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM:
                    setSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingSoundType = -1;
            pendingPosition = -1;
        }
    }

    /*
     * Called when the Activity becomes visible.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type preference is read on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // No bind while one is already bound or in progress; onStop clears both flags, so each
        // start after a stop binds again.
        if(!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev662530.app757573.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if its field is null; onStop unregisters it and clears
        // the field, so the registrations pair one to one.
        if(audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app757573.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev662530.app757573.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev662530.app757573.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev662530.app757573.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev662530.app757573.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
                registerAppReceiver(audioReceiver, filter);
        }

        if(ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev662530.app757573.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                registerAppReceiver(ringtoneReceiver, filter);
        }

        if(playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app757573.Audio276258.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev662530.app757573.Audio276258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev662530.app757573.Audio276258.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev662530.app757573.Audio276258.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev662530.app757573.Audio276258.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                registerAppReceiver(playlistReceiver, filter);
        }

        // The controls are refreshed from whatever service reference the activity already holds;
        // onServiceConnected refreshes them again when the bind completes.
        updatePlaybackUi();
    }

    /*
     * Called when the Activity is no longer visible.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // A manager-driven list is saved on each stop unless a save is already running.
        if(playlistExpandable && !Audio276258_PlaylistManager.isSaving(this))
            savePlaylist();

        if(cacheRefreshTask != null)
        {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // onServiceConnected starts the blink timer again when the service is still paused.
        if(blinkTimer != null)
        {
            blinkTimer.stop();
            if(currentTimeView != null)
                currentTimeView.setVisibility(View.VISIBLE);
        }

        // A bind still under way is undone too, so the next onStart binds again.
        if(serviceBound || serviceBinding)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if(audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing these makes the next updatePlaybackUi look the views up again, and because
        // titleView is null it also sets the title from the service.
        titleView = null;
        seekBar = null;

        // Collapses the spinner and cancels any deferred start.
        hideRefreshItem();
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        // -1 means there is no swatch color, so the controls bar keeps its current background
        // while the text color is still applied.
        if(backgroundColor != -1)
        {
            toolbarColor = backgroundColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if(layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyColors(textColor);
    }

    // A text color of -1 means the color is taken from the toolbar theme
    private void applyColors(int textColor)
    {
        if(textColor == -1)
        {
            int themeRes = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if(themeRes != 0)
                activeColor = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, themeRes));
        }
        else
        {
            activeColor = textColor;
        }

        // The inactive color starts equal to the active color and is derived from the theme's
        // primary color when a toolbar theme exists. Shuffle and repeat are drawn inactive here;
        // the indicator methods switch them to the active color when a mode is on.
        inactiveColor = activeColor;
        int themeRes = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);
        if(themeRes != 0)
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getPrimaryColor(this, themeRes), activeColor);

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if(playButton != null)
        {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if(pauseButton != null)
        {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null)
            textView.setTextColor(activeColor);

        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null)
            textView.setTextColor(activeColor);

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if(prevButton != null)
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if(nextButton != null)
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if(textView != null)
            textView.setTextColor(activeColor);
    }

    private void showRefreshItem()
    {
        // Expanding the action view shows the progress spinner; without a menu item the request is
        // kept until onCreateOptionsMenu.
        if(refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
        {
            // The menu isn't ready yet, start the progress once it is
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshItem()
    {
        if(refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        // The deferred flag is cleared even when there is no item to collapse, so a later menu
        // creation does not start the spinner.
        startProgressWhenReady = false;
    }

    /**
     * True only when the service holds a list that isSameAs ours. Controls use it to decide
     * whether to send intents to the service or to move the local list.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null && playlist != null &&
               playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The seek bar is looked up again on every call. When our list is active and a track is
     * loaded, max is set to the duration and progress and labels to the position, with -1 shown as
     * 0:00; when our list is not active the bar is disabled.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            if(audioService != null && isPlaylistActive())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    if(titleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on every call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags are sent to the service; progress set by code has
                        // fromUser false, so the update loop never feeds back into seekTo.
                        if (fromUser && audioService != null)
                        {
                            if (isPlaylistActive())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Reads the service position once a second and stops posting itself as soon as the service is
     * no longer playing. If onStop has cleared seekBar, it calls refreshProgressState and the loop
     * ends.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int seekPosition = audioService.getPosition();
                    if(seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);

                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        // ProgressBar clamps the -1 to 0, so the bar shows the start.
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    refreshProgressState();
                }
            }
        }
    };

    private void updatePlayPauseButtons(boolean playing)
    {
        // Exactly one of the two buttons is visible. Pause shows only while playing from our list;
        // for example, a service playing another list leaves the play button visible.
        boolean showPause = playing && isPlaylistActive();

        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    private void setTrackTitle(String text)
    {
        // The text is remembered even when the view cannot be found, so it is still saved and
        // restored.
        statusText = text;

        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    private void setCurrentTime(String text)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTime(String text)
    {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(text);
    }

    @Override
    public void onClick(View view)
    {
        if(view != null)
        {
            int id = view.getId();

            if(id == R.id.play)
            {
                // Play hands our list to the service and asks it to play the list's current index,
                // or 0 without a list.
                if(audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev662530.app757573.extra.TRACK_INDEX", playlist != null ?
                            playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else if(id == R.id.pause)
            {
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if(id == R.id.stop)
            {
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if(id == R.id.prev)
            {
                // When the service plays our list, previous and next are sent to it; otherwise
                // only the local current index moves and the rows are redrawn.
                if(isPlaylistActive())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
            else if(id == R.id.next)
            {
                if(isPlaylistActive())
                {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
            else if(id == R.id.indicator_shuffle)
            {
                // Shuffle simply toggles between sequential and shuffle, with a toast naming the
                // new state.
                Playlist.ShuffleMode mode = currentShuffleMode();

                // Just toggle between on and off
                if(mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
            }
            else if(id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode mode = currentRepeatMode();

                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast at each step.
                switch(mode)
                {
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

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The mode is applied to the local list (shuffling it) and to the service's list, then stored
     * under PLAYLIST_MODE. The service's list is shuffled only when its order differs from ours,
     * so when both fields hold the same object it is shuffled only once.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        // Save for the activity
        Playlist playlist = this.playlist;
        if(playlist != null)
        {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // Save for the audio service
        Playlist audioList = null;
        if(audioService != null)
            audioList = audioService.getPlaylist();
        if(audioList != null)
        {
            audioList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !audioList.hasSameOrder(playlist))
                    audioList.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Preserve the state for next time
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev662530.app757573.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit() writes synchronously, so currentShuffleMode sees the new value
                // immediately.
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null)
        {
            // SHUFFLE only changes the tint; the drawable set for sequential mode stays.
            switch(mode)
            {
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on the local list, repaints the indicator, and stores it
     * under REPEAT_MODE so currentRepeatMode returns it from then on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        // Let the service know
        AudioService service = audioService;
        if(service != null)
            service.setRepeatMode(mode);

        Playlist playlist = this.playlist;
        if(playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        // Preserve the state for next time
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev662530.app757573.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if(button != null)
        {
            switch(mode)
            {
                case OFF:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message)
    {
        // Empty or null messages are ignored; otherwise the shared toast's text is replaced and it
        // is shown again.
        if(message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void playTrack(int position)
    {
        // The local current index is set first, even if no service is connected. The item is read
        // through the adapter, which holds the same list after setupList.
        Playlist playlist = this.playlist;
        if(playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        final AudioService audioService = this.audioService;
        if (audioItem != null && audioService != null)
        {
            // The service gets our list with auto play off, then a play intent for the given
            // index.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev662530.app757573.extra.TRACK_INDEX", position);
            startService(intent);

            // Cleared so the next updatePlaybackUi sets the title for the new track.
            titleView = null;

            // Without a bound service the same play intent is used to bind; otherwise the controls
            // are refreshed at once.
            if(!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Runs on every showDialog. For the result dialog each section is filled, or its heading, rule
     * and text are hidden when the value is empty; for the progress dialog a fetch task is started
     * to match the pending item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if(id == DIALOG_TRACK_INFO)
        {
            if(showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        // An empty title falls back to the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            titleText.setText(trackInfoTitle);
                        else
                            titleText.setText(getString(R.string.track_has_no_title));
                    }

                    View heading;
                    View line;
                    TextView textView;

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if(line != null)
                            line.setVisibility(View.VISIBLE);
                        if(textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(heading != null)
                            heading.setVisibility(View.GONE);
                        if(line != null)
                            line.setVisibility(View.GONE);
                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if(line != null)
                            line.setVisibility(View.VISIBLE);
                        if(textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(heading != null)
                            heading.setVisibility(View.GONE);
                        if(line != null)
                            line.setVisibility(View.GONE);
                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if(line != null)
                            line.setVisibility(View.VISIBLE);
                        if(textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(heading != null)
                            heading.setVisibility(View.GONE);
                        if(line != null)
                            line.setVisibility(View.GONE);
                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if(line != null)
                            line.setVisibility(View.VISIBLE);
                        if(textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(heading != null)
                            heading.setVisibility(View.GONE);
                        if(line != null)
                            line.setVisibility(View.GONE);
                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if(line != null)
                            line.setVisibility(View.VISIBLE);
                        if(textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Posted so the scroll runs after the dialog's views have been laid
                            // out with the new text; only the description section restores the
                            // offset.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if(heading != null)
                            heading.setVisibility(View.GONE);
                        if(line != null)
                            line.setVisibility(View.GONE);
                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if(id == DIALOG_GET_TRACK_INFO)
        {
            final AudioItem pendingItem = this.pendingItem;
            if(pendingItem != null)
            {
                // Live items fetch metadata only when the URL differs from lastFailedUrl. A URL
                // already recorded there shows the dialog at once with empty metadata.
                if(pendingItem.source.isLiveStream())
                {
                    // isNewError is true when the URL is non-null and differs from lastFailedUrl.
                    // For example, with lastFailedUrl null and a stream URL the status fetch
                    // starts; a URL equal to lastFailedUrl goes straight to an empty dialog.
                    if(isNewError(pendingItem.uri))
                    {
                        this.pendingItem = pendingItem;

                        TrackInfoFetchTask task = new TrackInfoFetchTask(new Audio276258MetadataListener(this, pendingItem));
                        metadataTask = task;
                        task.execute(pendingItem.uri);
                    }
                    else
                    {
                        showTrackInfoDialog(pendingItem, LoadResult.empty());
                    }
                }
                else
                {
                    this.pendingItem = pendingItem;

                    TrackInfoListener listener = new Audio276258TrackInfoListener(this, pendingItem);

                    if(pendingItem.isAsset())
                    {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        metadataTask = task;
                        try
                        {
                            String fileName = pendingItem.uri;
                            // For example, folder "music" and URI "a.mp3" open the asset
                            // "music/a.mp3"; a null or empty folder uses the URI alone.
                            String path = playlist != null ? playlist.folder : null;
                            if(path != null && !"".equals(path))
                                fileName = path + "/" + fileName;
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor.
                            task.execute(getAssets().openFd(fileName));
                        }
                        catch(IOException e)
                        {
                            // On failure the task and the pending item are dropped, and the
                            // empty-metadata dialog is posted so it shows after this prepare call
                            // returns.
                            e.printStackTrace();
                            metadataTask = null;
                            this.pendingItem = null;
                            if(handler != null)
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfoDialog(pendingItem, LoadResult.empty());
                                    }
                                });
                        }
                    }
                    else
                    {
                        LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
                        metadataTask = task;
                        task.execute(pendingItem.uri);
                    }
                }
            }
            else if(handler != null)
            {
                // With no pending item (for example after a restore without one) the progress
                // dialog is removed, posted so the removal runs after this prepare call returns.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Callback target of the stream status fetch (Audio276258MetadataListener). It clears the pending state at
     * once and posts the dialog swap to the activity's handler, so the swap runs on the main
     * thread. The scroll offset is reset so a new dialog opens at the top.
     */
    void showTrackInfoDialog(final AudioItem pendingItem, final LoadResult metadata)
    {
        metadataTask = null;
        this.pendingItem = null;
        if(handler != null)
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The order matters: the progress dialog is removed, the text fields are
                    // filled, and the flag is set before showDialog, so onPrepareDialog sees
                    // showingTrackInfo true and the new values.
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    showTrackInfo(pendingItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewError(pendingItem.uri);
                }
            });
    }

    /**
     * Each id is built once until removeDialog is called. Cancelling the progress dialog cancels
     * the task and removes the dialog so the next request builds a new one; the result dialog
     * keeps its inflated view in trackInfoView.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        if(id == DIALOG_GET_TRACK_INFO)
        {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Cancel acts only while a task is running; without one the dialog is
                    // dismissed but not removed.
                    if(metadataTask != null)
                    {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
            });
        }
        else if(id == DIALOG_TRACK_INFO)
        {
            LayoutInflater inflater = LayoutInflater.from(this);

            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    // OK and cancel both clear the flag, so a later
                                    // onSaveInstanceState no longer saves the dialog as open.
                                    showingTrackInfo = false;
                                }
                            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        }
        else
        {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    private void showTrackInfo(AudioItem item, LoadResult metadata)
    {
        // Empty metadata is detected by identity with LoadResult.empty(). In that case the title
        // is the item title alone and the stream section is emptied, which hides it.
        if(metadata == null || metadata == LoadResult.empty())
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        else
        {
            String eol = System.getProperty("line.separator");
            String text;

            if (metadata.getSongTitle().length() > 0)
                trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
            else
                trackInfoTitle = item.title;

            // A non-zero online value reads as online. The stream section then lists listeners,
            // peak, maximum and bitrate, one per line.
            text = metadata.online != 0 ? getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline);
            text += eol + getString(R.string.metadata_current_listeners, metadata.currentListeners,
                    metadata.uniqueListeners);
            text += eol + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            text += eol + getString(R.string.metadata_max_listeners, metadata.maxListeners);
            text += eol + getString(R.string.metadata_bitrate, metadata.bitrate);
            trackInfoShoutcast = text;
        }

        // Artist, album and year are always emptied here, so those sections are hidden in the
        // dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isNewError(String url)
    {
        // A null URL counts as already seen, so isNewError returns false and no fetch starts for
        // it.
        boolean alreadySeen = url == null || url.equals(lastFailedUrl);

        return !alreadySeen;
    }

    private boolean cacheFileExists(String uri)
    {
        // False without a cache, or for a null or empty URI, so a complete entry with such a URI
        // is marked incomplete by the refresh task.
        return audioCache != null && uri != null && uri.length() > 0 &&
                new File(audioCache.getFilePath(uri)).exists();
    }

    // These hooks have no effect and return fixed values
    private static boolean refreshCacheState()
    {
        return false;
    }

    private static boolean refreshProgressState()
    {
        return false;
    }

    private static boolean refreshPlaybackState()
    {
        return true;
    }

    private static boolean refreshNowPlaying()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Answered by the shared lookup using the "material" key.
        return parentLookup.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static String getAnalyticsEvent()
    {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio276258_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Example: title "Song", artist "Band", no album, year "1999", and a remote item with URL u
     * gives "Song (Band, 1999) u", wrapped in listening_to. Without a title only the URL is used;
     * with neither, the text stays empty and is not wrapped.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                nowPlayingText = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    nowPlayingText += " (";
                    if (hasArtist)
                    {
                        nowPlayingText += artist;

                        if (hasAlbum)
                            nowPlayingText += ", " + album;
                        if (hasYear)
                            nowPlayingText += ", " + year;
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            nowPlayingText += album;

                            if (hasYear)
                                nowPlayingText += ", " + year;
                        }
                        else
                        {
                            if (hasYear)
                                nowPlayingText += year;
                        }
                    }
                    nowPlayingText += ")";
                }

                // The URL is appended only for remote items and only after a title; an item
                // without a title uses its URI whether remote or not.
                if (item.isRemote())
                {
                    if (nowPlayingText.length() > 0) nowPlayingText += " ";
                    nowPlayingText += item.uri;
                }
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    nowPlayingText = item.uri;
            }
        }
        // Wrapped only when non-empty, so callers can test for length 0 to mean nothing is known.
        if(nowPlayingText.length() > 0)
            nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    private boolean hasCellularPhone()
    {
        TelephonyManager phone;
        phone = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // No TelephonyManager counts as having a phone; only a reported PHONE_TYPE_NONE counts as
        // none.
        return phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Ignores every broadcast unless the service holds our list. STATE_CHANGED names a
     * PlaybackState: Stopped resets the bar, time and buttons and blanks the title; Playing
     * refreshes the controls; Paused starts blinking; Preparing shows the title and zero time. The
     * rows are redrawn after any state that parses.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if(isPlaylistActive())
            {
                if ("com.mivorio.dev662530.app757573.broadcast.STATE_CHANGED".equals(action))
                {
                    String newState = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
                    // A missing STATE, or one that is not a PlaybackState name, is ignored.
                    if(newState == null)
                        return;
                    AudioService.PlaybackState state;
                    try
                    {
                        state = AudioService.PlaybackState.valueOf(newState);
                    }
                    catch(IllegalArgumentException e)
                    {
                        return;
                    }
                    switch (state)
                    {
                        case Stopped:
                            if(seekBar == null)
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            if(seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if(blinkTimer != null && currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // For example a title "Song" is blanked on stop, while a title already
                            // equal to no_track is left as it is.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            refreshPlaybackState();
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if(blinkTimer != null && currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null)
                                blinkTimer.start();
                            break;

                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if(blinkTimer != null && currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if(seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;

                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.mivorio.dev662530.app757573.broadcast.POSITION_CHANGED".equals(action))
                {
                    if(seekBar != null)
                    {
                        // A missing SEEK_POSITION moves the bar to 0. Without a seek bar the
                        // position is not shown.
                        int position = intent.getIntExtra("com.mivorio.dev662530.app757573.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        refreshProgressState();
                    }
                }
                else if ("com.mivorio.dev662530.app757573.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    refreshNowPlaying();
                    // An empty text becomes the no_track string. While the service is stopped and
                    // the title shows something other than no_track, the new text is replaced by
                    // "", so a stopped player shows a blank title.
                    String text = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0)
                        text = getString(R.string.no_track);
                    else if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    {
                        if(statusText != null)
                        {
                            if (!statusText.equals(getString(R.string.no_track)))
                                text = "";
                        }
                    }
                    setTrackTitle(text);
                }
                else if ("com.mivorio.dev662530.app757573.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.mivorio.dev662530.app757573.broadcast.ERROR".equals(action))
                {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.ERROR_MESSAGE");
                    // A null error message leaves the title unchanged.
                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            refreshCacheState();
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.mivorio.dev662530.app757573.SetRingtoneService.ERROR".equals(action);
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // activeList is false when there is no service or the service holds a different list,
            // and true when the service has no list or holds ours. For example a service with no
            // list gets the new list pushed to it below.
            if ("com.mivorio.dev662530.app757573.Audio276258.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean activeList = true;
                if(audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist))
                    activeList = false;

                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist newPlaylist = Audio276258_PlaylistManager.getPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylists runs after the field is replaced, so its comparison against
                    // `playlist` compares the service's list with the new one.
                    syncPlaylists(playlist);

                    setupList();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());
                    // The loaded list is written straight back to the JSON file, now carrying the
                    // current modes.
                    savePlaylist();

                    if(activeList)
                    {
                        // audioService is non-null here because activeList is false whenever it is
                        // null.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackState();
                    updatePlaybackUi();
                    refreshProgressState();
                    if (audioService != null && isPlaylistActive() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }

                    refreshCacheState();
                }
            }

            else if ("com.mivorio.dev662530.app757573.Audio276258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A list that could not be loaded is built again by expansion.
                expandPlaylist();
            }

            else if ("com.mivorio.dev662530.app757573.Audio276258.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same switch-over as a load, without the save (the expand request already asks
                // for one) and without the playback refresh; the spinner is hidden even when the
                // manager returned no list.
                boolean switchPlaylist = true;

                if(audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist))
                    switchPlaylist = false;

                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist newPlaylist = Audio276258_PlaylistManager.getPlaylist();
                if(newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylists(playlist);

                    setupList();

                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());

                    if(switchPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshCacheState();
                }

                hideRefreshItem();
            }

            else if ("com.mivorio.dev662530.app757573.Audio276258.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }

            else if ("com.mivorio.dev662530.app757573.Audio276258.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // A STATUS that is not a PlaylistStatus name is ignored. Only ERROR_EXPANDING
                    // stops the refresh spinner; other errors leave it running.
                    PlaylistStatus errorStatus;
                    try
                    {
                        errorStatus = PlaylistStatus.valueOf(status);
                    }
                    catch(IllegalArgumentException e)
                    {
                        return;
                    }
                    switch (errorStatus)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    private void syncPlaylists(Playlist toList)
    {
        // Aligns toList with the list the service holds. When their contents differ and the two
        // are the same list, the service's current track is located in toList; the playback state
        // is copied, and toList becomes the service's list. When they are not the same list, the
        // method returns early and the service keeps its own list.
        if(audioService != null && toList != null)
        {
            Playlist fromList = audioService.getPlaylist();

            if(fromList != null)
            {
                Playlist.reset();

                if(!fromList.contentEquals(playlist))
                {
                    // The list in the service cannot be overwritten with mismatched tracks
                    if(!fromList.isSameAs(toList))
                        return;

                    // For example, if the service's list has index 2 but its item is not the
                    // service's current item, the new list is searched for that item by identity
                    // and then by URI; a match at 5 makes 5 the current index, and -1 leaves the
                    // index unchanged.
                    int position = fromList.getCurrentIndex();
                    if(position == -1 || !AudioItem.isSameTrack(fromList.getItem(position),
                            audioService.getCurrentItem()))
                    {
                        // Find the current track in the new list
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            position = toList.indexOf(current);
                            if (position == -1)
                                position = toList.indexOfUri(current.uri);
                        }
                        else
                        {
                            position = -1;
                        }
                    }

                    if(toList.isValidIndex(position))
                        toList.setCurrentIndex(position);
                }

                // The playback state is copied even when the contents already matched.
                toList.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(toList);
            audioService.startPosition = 0;
        }
    }

    private void setupList()
    {
        if(recyclerView != null)
        {
            if(recyclerView.getAdapter() == null)
            {
                // The first call attaches an adapter with this activity as both click and
                // context-menu listener; later calls only swap the list.
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio276258));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if(adapter != null)
                    adapter.setPlaylist(playlist);
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null)
            {
                // The stored first visible row is restored, 0 when nothing was saved.
                int listIndex = prefs.getInt(LIST_INDEX, 0);
                if(layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            if(autoSeekPending && playlist != null && audioService != null)
            {
                boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
                // The first track starts only when the service is stopped, or paused on a
                // different list; the flag is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistActive))
                    playTrack(0);
                autoSeekPending = false;
            }
        }
    }

    private void saveListState()
    {
        if(layoutManager != null)
        {
            // The first fully visible row is stored, and NO_POSITION (for example an empty list)
            // is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putInt(LIST_INDEX, listIndex);

                    Playlist playlist = this.playlist;
                    if(playlist != null)
                    {
                        // The playback state name and current index are stored with the scroll
                        // position, in one commit.
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private Playlist.ShuffleMode currentShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev662530.app757573.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null)
        {
            // valueOf never returns null and throws IllegalArgumentException for an unknown stored
            // name, so the fallbacks below are reached only when prefs is null.
            String uri = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(uri);
        }

        if(mode == null)
        {
            if(playlist != null)
                mode = playlist.shuffleMode;
            else if(audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private Playlist.RepeatMode currentRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev662530.app757573.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null)
        {
            // Same pattern as currentShuffleMode: OFF is the default when nothing is stored, and
            // an unknown stored name throws.
            String uri = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(uri);
        }

        if(mode == null)
        {
            if(playlist != null)
                mode = playlist.repeatMode;
            else if(audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if(position >= 0)
        {
            playTrack(position);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Entries carry the row position as item id and the action as group id, which
        // onContextItemSelected decodes. The ringtone entry additionally requires telephony, and
        // an item that cannot be read still gets the generic header.
        if(playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasCellularPhone())
                menu.add(RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationAllowed)
                menu.add(NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmAllowed)
                menu.add(ALARM, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareTrackAllowed)
                menu.add(SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
        }
    }

    // Context menu group ids; the sound groups also serve as permission request codes
    private static final int TRACK_INFO = 6;
    private static final int SHARE_TRACK = 4;
    private static final int RINGTONE = 1;
    private static final int ALARM = 3;
    private static final int NOTIFICATION_SOUND = 2;

    /**
     * Group ids for the download and playback actions. Each id must differ from every other group
     * id, since the switch in onContextItemSelected uses them as case labels and the sound groups
     * also serve as permission request codes.
     */
    private static final int DOWNLOAD = 11;
    private static final int DOWNLOAD_FOR_OFFLINE = 12;
    private static final int STOP_DOWNLOAD = 13;
    private static final int DELETE_FILE = 19;

    private static final int PREVIEW = 14;
    private static final int PLAY_TRACK = 15;
    private static final int PAUSE_TRACK = 16;
    private static final int STOP_TRACK = 17;
    private static final int REMOVE_PROGRESS = 18;
}
