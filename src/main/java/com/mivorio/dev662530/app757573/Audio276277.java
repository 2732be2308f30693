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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * A playlist screen: the tracks of the four Audio276277_track_* arrays, built and kept in a file by
 * Audio276277_PlaylistManager, played through AudioService, with track info on a long-press. The
 * track-info lookups report to Audio276277MetadataListener (live stream) and Audio276277TrackInfoListener (asset or file); Audio276277TrackInfoRunnable shows an
 * asset that cannot be opened and Audio276277ToastRunnable the failure.
 */
public class Audio276277 extends MivorioActivity implements PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids for showDialog: the track info and the progress shown while it is looked up.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    // Context menu group of "Track info"; the item id carries the list position
    private static final int TRACK_INFO = 6;

    /**
     * The playlist id, which is also the asset folder of its tracks, and the file the manager
     * keeps it in.
     */
    private static final String PLAYLIST_ID = "Audio276277/playlist_757573_662530_276277";
    private static final String PLAYLIST_FILE = "Audio276277_playlist.json";

    private static MivorioActivity.ParentLookup parentLookup = new MivorioActivity.ParentLookup();

    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * The live stream URL whose status page failed in a way that will not change (codes -1, -3);
     * it is not asked again.
     */
    volatile String lastFailedUrl;

    private View trackInfoView;
    private AudioItem pendingItem;
    private TrackInfoTask trackInfoTask;
    private final Handler handler = new Handler();

    private Playlist playlist;
    private RecyclerView recyclerView;
    private TextView titleView;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // The service may already play this list: the screen then shows the service's own copy
            // and its playing track.
            if (isPlaylistActive()) {
                setupList(audioService.getPlaylist());
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio276277_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The list arrives as PLAYLIST_LOADED, or through expansion when there is no saved file.
        loadPlaylist(DateUtils.DAY_IN_MILLIS);

        // Hardware volume keys adjust the music stream while this screen is up.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_playlist);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev662530.app757573.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Registered once per start and unregistered in onStop, so broadcasts only update a
        // visible screen.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app757573.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev662530.app757573.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev662530.app757573.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            registerAppReceiver(audioReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(Audio276277_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            filter.addAction(Audio276277_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(Audio276277_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            registerAppReceiver(playlistReceiver, filter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The list is written back on every stop unless the manager is already saving it.
        if (playlist != null && !Audio276277_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A lookup still running would post a track-info dialog for a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * stalePeriodMillisecs is the greatest age of the saved file the manager accepts. The answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long stalePeriodMillisecs) {
        Intent intent = new Intent(Audio276277_PlaylistManager.ACTION_LOAD, null,
                this, Audio276277_PlaylistManager.class);
        intent.putExtra(Audio276277_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        intent.putExtra(Audio276277_PlaylistManager.EXTRA_MAX_AGE_MS, stalePeriodMillisecs);
        startService(intent);
    }

    /**
     * Asks the manager to build the list from the track arrays and then save it to the file that
     * loadPlaylist reads. The manager is seeded with an empty list carrying this screen's id and
     * title; the result comes back as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(Audio276277_PlaylistManager.ACTION_EXPAND, null,
                getApplicationContext(), Audio276277_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_ID;
        Audio276277_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(Audio276277_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio276277_track_files);
        intent.putExtra(Audio276277_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio276277_track_titles);
        intent.putExtra(Audio276277_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio276277_track_descriptions);
        intent.putExtra(Audio276277_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio276277_track_types);
        intent.putExtra(Audio276277_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        intent.putExtra(Audio276277_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    /**
     * The list reaches the manager through its static setter, as it is not put in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent(Audio276277_PlaylistManager.ACTION_SAVE, null,
                this, Audio276277_PlaylistManager.class);
        intent.putExtra(Audio276277_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        Audio276277_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows newPlaylist in the list; the adapter is created once and later lists are swapped in.
     */
    private void setupList(Playlist newPlaylist) {
        playlist = newPlaylist;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio276277));
        } else {
            adapter.setPlaylist(playlist);
        }

        if (isPlaylistActive() && audioService.getCurrentItem() != null) {
            setTrackTitle(audioService.getNowPlayingText());
        }
    }

    private boolean isPlaylistActive() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    private void setTrackTitle(String text) {
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The service gets this list and plays the track at position; its title arrives with the
     * service's NOW_PLAYING_TEXT_CHANGED broadcast.
     */
    private void playTrack(int position) {
        Playlist playlist = this.playlist;
        final AudioService audioService = this.audioService;
        if (playlist != null && playlist.isValidIndex(position) && audioService != null) {
            playlist.setCurrentIndex(position);
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev662530.app757573.extra.TRACK_INDEX", position);
            startService(intent);

            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, e.g. RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == TRACK_INFO) {
            int position = item.getItemId();
            if (playlist != null && playlist.isValidIndex(position)) {
                // onPrepareDialog of the progress dialog starts the lookup of pendingItem.
                pendingItem = playlist.getItem(position);
                showDialog(DIALOG_GET_TRACK_INFO);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        if (id == DIALOG_GET_TRACK_INFO) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling drops the lookup and removes the dialog, so the next showDialog
                    // recreates it and onPrepareDialog starts a new lookup.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
            });
        } else if (id == DIALOG_TRACK_INFO) {
            // Kept in a field: onPrepareDialog fills it.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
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
        } else {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleText.setText(trackInfoTitle);
                } else {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
                showTrackInfoSection(trackInfoView, R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showTrackInfoSection(trackInfoView, R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showTrackInfoSection(trackInfoView, R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showTrackInfoSection(trackInfoView, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                showTrackInfoSection(trackInfoView, R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            final AudioItem item = pendingItem;
            if (item == null) {
                // Nothing to look up: the progress dialog goes and the failure is told.
                handler.post(new Audio276277ToastRunnable(this));
            } else if (item.source.isLiveStream()) {
                // A stream whose status page failed for good is shown at once without its status.
                if (item.uri != null && !item.uri.equals(lastFailedUrl)) {
                    TrackInfoFetchTask task = new TrackInfoFetchTask(new Audio276277MetadataListener(this, item));
                    trackInfoTask = task;
                    task.execute(item.uri);
                } else {
                    showTrackInfo(this, item, LoadResult.empty());
                }
            } else {
                TrackInfoListener listener = new Audio276277TrackInfoListener(this, item);
                if (item.isAsset()) {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        // Asset names are relative to the playlist folder when one is set.
                        String fileName = item.uri;
                        if (playlist.folder != null && !"".equals(playlist.folder)) {
                            fileName = playlist.folder + "/" + fileName;
                        }
                        task.execute(getAssets().openFd(fileName));
                    } catch (IOException e) {
                        // An asset that cannot be opened shows its title and description only.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        handler.post(new Audio276277TrackInfoRunnable(this, item));
                    }
                } else {
                    LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(item.uri);
                }
            }
        }
    }

    /**
     * The live stream's lookup has ended (Audio276277MetadataListener): the progress dialog gives way to the
     * info dialog, posted so that it runs after the task's callback. The stream's current title
     * follows the item title after a blank line, and its status fills the shoutcast section.
     */
    static void showTrackInfo(final Audio276277 owner, final AudioItem item, final LoadResult result) {
        resetTrackInfo(owner);
        refreshTrackInfoView(owner);
        owner.handler.post(new Runnable() {
            @Override
            public void run() {
                owner.removeDialog(DIALOG_GET_TRACK_INFO);
                if (result == null || result == LoadResult.empty()) {
                    owner.trackInfoTitle = item.title;
                    owner.trackInfoShoutcast = "";
                } else {
                    String eol = System.getProperty("line.separator");
                    if (result.getSongTitle().length() > 0) {
                        owner.trackInfoTitle = item.title + eol + eol + result.getSongTitle();
                    } else {
                        owner.trackInfoTitle = item.title;
                    }

                    // Any non-zero online value counts as online.
                    String text = result.online != 0 ? owner.getString(R.string.metadata_status_online) :
                            owner.getString(R.string.metadata_status_offline);
                    text += eol + owner.getString(R.string.metadata_current_listeners, result.currentListeners,
                            result.uniqueListeners);
                    text += eol + owner.getString(R.string.metadata_peak_listeners, result.peakListeners);
                    text += eol + owner.getString(R.string.metadata_max_listeners, result.maxListeners);
                    text += eol + owner.getString(R.string.metadata_bitrate, result.bitrate);
                    owner.trackInfoShoutcast = text;
                }
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
                owner.trackInfoDescription = item.description;
                populateTrackInfoFields(owner);
                owner.showingTrackInfo = true;
                owner.showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    /**
     * The lookup has ended, so no item is waiting for track info any more.
     */
    static void resetTrackInfo(Audio276277 owner) {
        owner.pendingItem = null;
    }

    /**
     * The info dialog is kept between lookups: it opens at its top for the next track.
     */
    static void populateTrackInfoFields(Audio276277 owner) {
        if (owner.trackInfoView != null) {
            owner.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
        }
    }

    /**
     * The finished lookup is no longer one that a cancel or onDestroy must stop.
     */
    static void refreshTrackInfoView(Audio276277 owner) {
        owner.trackInfoTask = null;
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
    protected boolean isParentReachable() {
        return parentLookup.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio276277_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Shows the service's now-playing text while it plays this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another list's playback are not shown here.
            if (isPlaylistActive()) {
                if ("com.mivorio.dev662530.app757573.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev662530.app757573.broadcast.STATE_CHANGED".equals(action)) {
                    // Rows mark the current track.
                    recyclerView.getAdapter().notifyDataSetChanged();
                } else if ("com.mivorio.dev662530.app757573.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded list is shown, and a missing
     * or stale file is replaced through expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio276277_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)
                    || Audio276277_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                Playlist newPlaylist = Audio276277_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // A service playing this list keeps its copy, so its playing track stays marked.
                    if (audioService != null && newPlaylist.isSameAs(audioService.getPlaylist())) {
                        newPlaylist = audioService.getPlaylist();
                    }
                    setupList(newPlaylist);
                }
            } else if (Audio276277_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            }
        }
    }
}
