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
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.mivorio.dev662530.app757573.AudioService.PlaybackState;

import java.io.IOException;

/**
 * Audio list screen. It shows the playlist that Audio276266_PlaylistManager loads from its saved
 * file, or expands from the track arrays when there is none, plays a tapped row through
 * AudioService, and shows a row's track info from its context menu.
 */
public class Audio276266 extends MivorioActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAITING = 3;

    /**
     * The file LOAD reads and SAVE writes, in the app's files dir.
     */
    private static final String PLAYLIST_FILENAME = "Audio276266_playlist.json";

    private static MivorioActivity.ParentLookup parentLookup = new MivorioActivity.ParentLookup();

    private final Handler handler = new Handler();

    private RecyclerView listView;
    private TextView titleText;
    private Playlist playlist;

    private AudioService audioService;
    private boolean serviceBound;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * A live stream whose status page failed with code -1 or -3 (set by Audio276266MetadataListener); it is not
     * asked again.
     */
    volatile String lastFailedUrl;

    private AudioItem pendingTrackItem;
    private TrackInfoTask trackInfoTask;
    private View trackInfoView;

    // Implementation --------------------------------------------------------------------------------------------

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_playlist);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio276266_activity_title);

        titleText = (TextView) findViewById(R.id.track_title);
        listView = (RecyclerView) findViewById(R.id.recycler);
        listView.setLayoutManager(new LinearLayoutManager(this));

        // A load or expansion still running is not started again; its broadcast delivers the
        // playlist.
        if (!Audio276266_PlaylistManager.isLoadingOrExpanding(this)) {
            loadPlaylist();
        }

        // Make sure the volume buttons control media
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!serviceBound) {
            serviceBound = true;
            Intent i = new Intent("com.mivorio.dev662530.app757573.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev662530.app757573.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev662530.app757573.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev662530.app757573.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            registerAppReceiver(audioReceiver, audioIntentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter("com.mivorio.dev662530.app757573.Audio276266.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev662530.app757573.Audio276266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev662530.app757573.Audio276266.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            registerAppReceiver(playlistReceiver, playlistIntentFilter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expansion saves when it is done, so only a list that is not being saved or expanded
        // is saved here.
        if (playlist != null && !Audio276266_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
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
    protected void onRestart() {
        super.onRestart();

        // Coming back to this screen: a list left in EXPANDED status is expanded again, one in
        // SAVED status is loaded from its file. Other statuses keep the current list.
        PlaylistStatus status = Audio276266_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The pending track info lookup ends with the activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    // Playlist ---------------------------------------------------------------------------------------------------

    /**
     * The answer comes as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when there is no saved file of
     * the last 86400000 ms (24 hours).
     */
    private void loadPlaylist() {
        Intent i = new Intent("com.mivorio.dev662530.app757573.Audio276266.PlaylistManager.action.LOAD", null, this, Audio276266_PlaylistManager.class);
        i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        startService(i);
    }

    /**
     * Builds the playlist from the track arrays in the manager, which saves it afterwards. The
     * manager takes the playlist's id and title from the empty playlist handed over here.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev662530.app757573.Audio276266.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio276266_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio276266/playlist_757573_662530_276266";
        expander.ownerClassName = getClass().getName();
        Audio276266_PlaylistManager.setCurrentPlaylist(expander.build());
        i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILES_RES_ID", R.array.Audio276266_track_files);
        i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio276266_track_titles);
        i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio276266_track_descriptions);
        i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio276266_track_types);
        i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
    }

    /**
     * The playlist reaches the manager through setCurrentPlaylist, so it is set before the SAVE
     * intent is sent.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev662530.app757573.Audio276266.PlaylistManager.action.SAVE", null, this, Audio276266_PlaylistManager.class);
        i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio276266_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * The first call creates the adapter; later calls only swap its playlist.
     */
    private void refreshList() {
        if (listView.getAdapter() == null) {
            listView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio276266));
        } else {
            ((PlaylistAdapter) listView.getAdapter()).setPlaylist(playlist);
        }
    }

    // Playback ---------------------------------------------------------------------------------------------------

    /**
     * True whenever the service's playlist is this one, whatever the playback state.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Nothing starts while the service is not connected yet.
     */
    private void playTrack(int index) {
        if (audioService != null && playlist != null && playlist.isValidIndex(index)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.mivorio.dev662530.app757573.extra.TRACK_INDEX", index);
            startService(i);
        }
    }

    private void setTrackTitle(String text) {
        if (titleText != null) {
            titleText.setText(text);
        }
    }

    /**
     * Shows the title the service is playing when it plays this list, as on coming back to it.
     */
    private void showPlayingTitle() {
        if (isPlaylistPlaying() && audioService.hasTrack()) {
            setTrackTitle(audioService.getNowPlayingText());
        }
    }

    private final ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            showPlayingTitle();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            audioService = null;
        }
    };

    // Click listeners -----------------------------------------------------------------------------------------

    @Override
    public final void onItemClick(int position) {
        // Negative positions such as NO_POSITION are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The row position travels as the item id and the action as the group id.
        AudioItem item = (playlist != null) ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == 6) {
            // Only the row is recorded here; onPrepareDialog starts the lookup.
            AudioItem trackItem = (playlist != null) ? playlist.getItem(item.getItemId()) : null;
            if (trackItem != null) {
                pendingTrackItem = trackItem;
                showDialog(DIALOG_WAITING);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    // Track info -------------------------------------------------------------------------------------------------

    /**
     * Called by Audio276266MetadataListener when a live stream's lookup is done, and by onPrepareDialog with the
     * empty result for a stream whose status page failed before. The dialog work is posted to the
     * main handler. The empty result shows only the item title; a status gives the title, an empty
     * line and the stream's title, and the status lines.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_WAITING);
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
                if (result != null && result != LoadResult.empty()) {
                    String lineSeparator = System.getProperty("line.separator");
                    if (result.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                    }
                    // One line per statistic. Any non-zero online value counts as online.
                    trackInfoShoutcast =
                        (result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                        + lineSeparator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                        + lineSeparator + getString(R.string.metadata_peak_listeners, result.peakListeners)
                        + lineSeparator + getString(R.string.metadata_max_listeners, result.maxListeners)
                        + lineSeparator + getString(R.string.metadata_bitrate, result.bitrate);
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                setTrackInfoDialogTitle();
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    /**
     * First hook of the track-info helpers (Audio276266TrackInfoListener, Audio276266TrackInfoRunnable): no item waits for a lookup any more.
     */
    void removeInfoLauncherOverlay() {
        pendingTrackItem = null;
    }

    /**
     * Second hook of the track-info helpers: the info dialog, kept from an earlier track, opens
     * scrolled to its top.
     */
    void setTrackInfoDialogTitle() {
        if (trackInfoView != null) {
            trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
        }
    }

    /**
     * Third hook of the track-info helpers: the finished task is dropped.
     */
    void showInfoLauncherOverlay() {
        trackInfoTask = null;
    }

    // Dialog handlers --------------------------------------------------------------------------------------------

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_WAITING:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Back on the progress dialog stops the lookup.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                        }
                        pendingTrackItem = null;
                        removeDialog(DIALOG_WAITING);
                    }
                });
                dialog = progressDialog;
                break;
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Dialog 3 starts the lookup of the pending item: the stream's status page for a live stream
     * (unless it failed before), the tags of an asset or of any other file. Audio276266MetadataListener and
     * Audio276266TrackInfoListener take the results, Audio276266TrackInfoRunnable shows an asset that cannot be opened, and Audio276266ToastRunnable reports that there
     * is no item. Dialog 2 shows the fields they fill.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    title.setText(trackInfoTitle);
                } else {
                    title.setText(getString(R.string.track_has_no_title));
                }
                showTrackInfoSection(trackInfoView, R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showTrackInfoSection(trackInfoView, R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showTrackInfoSection(trackInfoView, R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showTrackInfoSection(trackInfoView, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                showTrackInfoSection(trackInfoView, R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
            }
        } else if (id == DIALOG_WAITING) {
            final AudioItem item = pendingTrackItem;
            if (item == null) {
                handler.post(new Audio276266ToastRunnable(this));
            } else if (item.source.isLiveStream()) {
                if (item.uri != null && !item.uri.equals(lastFailedUrl)) {
                    TrackInfoFetchTask task = new TrackInfoFetchTask(new Audio276266MetadataListener(this, item));
                    trackInfoTask = task;
                    task.execute(item.uri);
                } else {
                    showTrackInfo(item, LoadResult.empty());
                }
            } else {
                TrackInfoListener listener = new Audio276266TrackInfoListener(this, item);
                if (item.isAsset()) {
                    // Assets are opened relative to the playlist folder, so folder "audio" and
                    // uri "a.ogg" give "audio/a.ogg".
                    String uri = item.uri;
                    if (playlist.folder != null && !"".equals(playlist.folder)) {
                        uri = playlist.folder + '/' + uri;
                    }
                    try {
                        AssetFileDescriptor fd = getAssets().openFd(uri);
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(fd);
                    } catch (IOException e) {
                        e.printStackTrace();
                        handler.post(new Audio276266TrackInfoRunnable(this, item));
                    }
                } else {
                    LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(item.uri);
                }
            }
        }
    }

    // Broadcast receivers -------------------------------------------------------------------------------------

    // Handler for broadcasts from AudioService
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service plays this activity's playlist.
            if (isPlaylistPlaying()) {
                String action = intent.getAction();
                if ("com.mivorio.dev662530.app757573.broadcast.STATE_CHANGED".equals(action)) {
                    // A stop blanks the title; every state change redraws the rows so the mark
                    // follows the current track.
                    if (PlaybackState.Stopped.name().equals(intent.getStringExtra("com.mivorio.dev662530.app757573.extra.STATE"))) {
                        setTrackTitle("");
                    }
                    if (listView.getAdapter() != null) {
                        listView.getAdapter().notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev662530.app757573.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String status = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text shows the "No track" string.
                    setTrackTitle(status != null && status.length() > 0 ? status : getString(R.string.no_track));
                } else if ("com.mivorio.dev662530.app757573.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev662530.app757573.Audio276266.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)
                    || "com.mivorio.dev662530.app757573.Audio276266.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist newPlaylist = Audio276266_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    refreshList();
                    showPlayingTitle();
                }
            } else if ("com.mivorio.dev662530.app757573.Audio276266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No fresh saved file: the list is built from the track arrays.
                expandPlaylist();
            }
        }
    }

    // Overrides -------------------------------------------------------------------------------------------------

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio276266_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isParentReachable() {
        return parentLookup.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
