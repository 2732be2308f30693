/*
 * Shows one playlist, plays its tracks through AudioService and opens track info for a row.
 * onCreate asks Audio276276_PlaylistManager to load the saved list, and the manager's broadcasts
 * either hand over a list through its static slot or trigger a rebuild from the resource arrays.
 * The service binding and both receivers last from onStart to onStop, and joinServicePlaylist lets
 * the activity and the service share one Playlist when they hold the same list. Track info runs as
 * a chain: the context menu stores the item, showDialog(3) starts a lookup, and a listener or
 * runnable fills the info fields and calls showDialog(2).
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
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * A playlist screen: its tracks, built by Audio276276_PlaylistManager from the four
 * Audio276276_track_* arrays and kept in Audio276276_playlist.json; a tapped track plays through
 * AudioService and its title shows; a row's context menu offers its track info.
 */
public class Audio276276 extends MivorioActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static ParentLookup parentNavigator = new ParentLookup();

    /**
     * Null until onServiceConnected sets it, and null again after onDestroy.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean serviceBound;
    /**
     * Set when a bind is requested and cleared only in onStop, together with serviceBound, so it
     * stays true after the connection arrives; either flag makes onStop unbind.
     */
    private boolean serviceStarting = false;

    /**
     * Null until the manager delivers a list; joinServicePlaylist may replace it with the
     * service's own instance.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView trackTitleView;

    /**
     * Inflated with dialog 2 in onCreateDialog and refilled by onPrepareDialog each time that
     * dialog is shown.
     */
    private View trackInfoView;
    /**
     * The row whose info the progress dialog is looking up. It is set by onContextItemSelected,
     * read when dialog 3 is prepared, and cleared when the lookup ends, fails or is cancelled.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running lookup, kept so that cancelling dialog 3 or destroying the activity can cancel
     * it; each path that finishes a lookup sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Applied to the info dialog's scroll view once its text is laid out; every path that fills
     * the info fields sets it to 0, so the dialog opens at its top.
     */
    int trackInfoScrollY;
    /**
     * Texts of dialog 2, written by Audio276276TrackInfoListener, Audio276276TrackInfoRunnable or
     * showTrackInfo just before showDialog(2), and read only in onPrepareDialog.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoPath;
    String infoDescription;
    /**
     * The stream uri whose status page last failed; isNewHtml compares a stream uri with it.
     */
    volatile String lastFailedUrl;
    /**
     * True from just before showDialog(2) until the dialog's OK button or cancel; onPrepareDialog
     * fills the view only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Created on the thread that builds the activity, so posted runnables run there after the
     * current callback returns.
     */
    private final Handler handler = new Handler();

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Audio276276.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio276276.this.serviceBound = true;

            // A list still loading is joined later, by takeManagerPlaylist, when the manager's
            // broadcast arrives.
            if (Audio276276.this.playlist != null) {
                Audio276276.this.joinServicePlaylist();
                Audio276276.this.refreshPlaylistView();
            }
            // Shows nothing while the playlist is null or the service plays another list.
            Audio276276.this.showNowPlaying();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Audio276276.this.serviceBound = false;
        }
    };

    @Override
    protected boolean isParentReachable() {
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio276276_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected void setContentView() {
        setContentView(R.layout.audio_playlist);
    }

    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);

        setToolbarTitle(R.string.Audio276276_activity_title);

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes do not alter the RecyclerView's own size.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // The list comes from the manager: the saved file when it is at most 24 hours old,
        // otherwise (PLAYLIST_NOT_LOADED) the arrays through EXPAND. A load or expansion still
        // under way brings its own broadcast.
        if (!Audio276276_PlaylistManager.isLoadingOrExpanding(this)) {
            loadPlaylistWithMaxAge(86400000);
        }

        // Use the volume buttons to adjust the volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // serviceStarting blocks a second bind between bindService and onServiceConnected.
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            // A bind alone delivers this action and extra only to the service's onBind;
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent serviceIntent = new Intent("com.mivorio.dev662530.app757573.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
            this.bindService(serviceIntent, this.playerConnection, BIND_AUTO_CREATE);
        }

        // Both receivers are registered only while null and nulled again in onStop, so each start
        // registers them once and broadcasts reach the activity only between onStart and onStop.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev662530.app757573.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev662530.app757573.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev662530.app757573.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            registerAppReceiver(this.audioServiceReceiver, intentFilter);
        }

        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev662530.app757573.Audio276276.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev662530.app757573.Audio276276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev662530.app757573.Audio276276.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            registerAppReceiver(this.playlistReceiver, intentFilter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding it.
        if (this.playlist != null && !Audio276276_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // A bind still pending is undone too, so a connection requested but not yet delivered is
        // not left behind.
        if (this.serviceBound || this.serviceStarting) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }

        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A lookup still running holds this activity through its listener.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.gettingTrackInfoItem = null;
        this.audioService = null;
    }

    @Override
    public void onItemClick(final int pos) {
        // Only negative positions are dropped here; playTrack sets the current index before its
        // own adapter check.
        if (pos >= 0) {
            playTrack(pos);
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int pos) {
        // No menu entry is added for a position outside the list or for a null item, so a stale
        // row shows no entry.
        if (this.playlist != null && this.playlist.isValidIndex(pos)) {
            AudioItem item = this.playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 is track info; the item id is the row position.
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        boolean handled = false;

        // The item id was set to the row position in onCreateItemContextMenu, so it indexes the
        // playlist directly.
        if (item.getGroupId() == 6 && position != -1) {
            if (this.playlist != null) {
                AudioItem selectedItem = this.playlist.getItem(position);
                if (selectedItem != null) {
                    // Stored for onPrepareDialog, which cannot receive arguments through
                    // showDialog(int).
                    this.gettingTrackInfoItem = selectedItem;
                    showDialog(3);
                }
            }
            // Group 6 counts as handled even when no item was found, so the base class never sees
            // it.
            handled = true;
        }

        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;

        switch (id) {
            // Dialog 2 shows the track info and dialog 3 is the progress dialog shown while it
            // loads.
            case 2:
                // This class never calls removeDialog(2), so the dialog and this view are created
                // once and reused; onPrepareDialog refills them on every show.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // OK and cancel both end the showing state, so a later prepare of
                                // dialog 2 fills the view only after new info has set the flag
                                // again.
                                Audio276276.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                Audio276276.this.showingTrackInfo = false;
                            }
                        })
                    .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Does nothing when no task is stored, as after an asset that could not be
                        // opened; the posted runnable then removes the dialog.
                        if (Audio276276.this.trackInfoTask != null) {
                            Audio276276.this.trackInfoTask.cancel(true);
                            Audio276276.this.trackInfoTask = null;
                            Audio276276.this.gettingTrackInfoItem = null;
                            // Removed rather than kept, so the next showDialog(3) builds a new
                            // progress dialog.
                            Audio276276.this.removeDialog(3);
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
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: // Track Info
                // With infoTitle null or empty, the title reads track_has_no_title instead of
                // staying blank.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (this.infoTitle != null && this.infoTitle.length() > 0) {
                            titleText.setText(this.infoTitle);
                        }
                        else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Sections with empty text are hidden together with their heading and line.
                    showTrackInfoSection(trackInfoView, R.id.artist_heading, R.id.artist_line, R.id.artist_text, this.infoArtist);
                    showTrackInfoSection(trackInfoView, R.id.album_heading, R.id.album_line, R.id.album_text, this.infoAlbum);
                    showTrackInfoSection(trackInfoView, R.id.genre_heading, R.id.genre_line, R.id.genre_text, this.infoGenre);
                    // Year and shoutcast are always given null here, as this screen collects
                    // neither.
                    showTrackInfoSection(trackInfoView, R.id.year_heading, R.id.year_line, R.id.year_text, null);
                    showTrackInfoSection(trackInfoView, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, null);
                    showTrackInfoSection(trackInfoView, R.id.path_heading, R.id.path_line, R.id.path_text, this.infoPath);
                    showTrackInfoSection(trackInfoView, R.id.description_heading, R.id.description_line, R.id.description_text, this.infoDescription);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so it runs after the dialog has laid out its text.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, Audio276276.this.trackInfoScrollY);
                            }
                        });
                    }
                }
                break;

            case 3:
                // Preparing the progress dialog starts the fetch for gettingTrackInfoItem.
                final AudioItem item = this.gettingTrackInfoItem;
                if (item != null) {
                    // Live streams query the stream's status page; assets and local files go
                    // through the file lookups below.
                    if (item.source.isLiveStream()) {
                        // A stream whose status page failed last time is not asked again; its
                        // dialog opens at once with the title and description only.
                        if (isNewHtml(item.uri)) {
                            // The task fetches item.uri. Audio276276MetadataListener passes a
                            // result to showTrackInfo and records certain failures in
                            // lastFailedUrl.
                            TrackInfoFetchTask streamTask = new TrackInfoFetchTask(new Audio276276MetadataListener(this, item));
                            this.trackInfoTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                        else {
                            // LoadResult.empty() makes showTrackInfo fall back to the plain item
                            // title.
                            showTrackInfo(item, LoadResult.empty());
                        }
                    }
                    else {
                        // One listener serves both the asset task and the local-file task, and
                        // fills artist, album and genre from what they find.
                        TrackInfoListener listener = new Audio276276TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                            this.trackInfoTask = assetTask;
                            try {
                                // Assets live under the playlist folder when one is set.
                                String fileName = item.uri;
                                String folder = this.playlist.folder;
                                // Example: uri a.mp3 in folder f opens f/a.mp3; a null or empty
                                // folder leaves a.mp3.
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                // openFd throws when the asset is missing or stored compressed.
                                assetTask.execute(getAssets().openFd(fileName));
                            }
                            catch (IOException e) {
                                // An asset that cannot be opened shows its title and path only.
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.gettingTrackInfoItem = null;
                                // Posted so the runnable's removeDialog(3) and showDialog(2) run
                                // after this prepare call has returned and the progress dialog is
                                // showing.
                                this.handler.post(new Audio276276TrackInfoRunnable(this, item));
                            }
                        }
                        else {
                            LocalTrackInfoTask localTask = new LocalTrackInfoTask(listener);
                            this.trackInfoTask = localTask;
                            // The uri of a local track is passed to the task as it stands.
                            localTask.execute(item.uri);
                        }
                    }
                }
                else {
                    // With no item to look up, the work goes to Audio276276ToastRunnable, which
                    // runs after this prepare call returns.
                    this.handler.post(new Audio276276ToastRunnable(this));
                }
                break;
        }
    }

    /**
     * Example: with lastFailedUrl null, any non-null uri is new; after a failure records uri u, u
     * is no longer new. A null uri is never new, so it opens the dialog without a fetch.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastFailedUrl);
    }

    /**
     * The live stream's result: its title, a blank line and the stream's current title when the
     * status page gave one.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        // Cleared before posting, so a cancel of the progress dialog in the meantime finds no
        // task, and the posted runnable removes the dialog instead.
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                Audio276276.this.removeDialog(3);
                // LoadResult.empty() is compared by reference: no status page was read.
                if (result != null && result != LoadResult.empty() && result.getSongTitle().length() > 0) {
                    // Example: title Radio and song title Song A give Radio, a blank line, then
                    // Song A.
                    String eol = System.getProperty("line.separator");
                    Audio276276.this.infoTitle = item.title + eol + eol + result.getSongTitle();
                }
                else {
                    Audio276276.this.infoTitle = item.title;
                }
                // Streams carry no tags here, so only the title, path and description can show.
                Audio276276.this.infoArtist = "";
                Audio276276.this.infoAlbum = "";
                Audio276276.this.infoGenre = "";
                Audio276276.this.infoPath = item.uri;
                // A stream shows the item's description, whereas the file lookups leave it blank.
                Audio276276.this.infoDescription = item.description;
                Audio276276.this.trackInfoScrollY = 0;
                Audio276276.this.showingTrackInfo = true;
                Audio276276.this.showDialog(2);
            }
        });
    }

    /**
     * The view is looked up and cached; when the layout has no such view, each call finds null and
     * does nothing.
     */
    private void setTrackTitle(String text) {
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Shows the service's track title while it plays this activity's playlist.
     */
    private void showNowPlaying() {
        // isPlaylistActive is checked first, as it guarantees audioService is not null.
        if (isPlaylistActive() && this.audioService.hasTrack()) {
            setTrackTitle(this.audioService.getNowPlayingText());
        }
    }

    private boolean isPlaylistActive() {
        // Active means the service is present and plays the same playlist as this activity.
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private void playTrack(int index) {
        if (this.playlist != null) {
            // The index is set even when the adapter check below stops playback.
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // Nothing plays before the adapter exists, that is before any list was shown, or while
        // audioService is null.
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            // These are the same settings joinServicePlaylist gives a service with an empty list.
            this.audioService.setAutoPlay(false);
            Intent i = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            i.putExtra("com.mivorio.dev662530.app757573.extra.TRACK_INDEX", index);
            // The service is started as well as bound, so playback does not depend on this
            // activity's binding.
            startService(i);
            if (!this.serviceBound) {
                // When the activity is not bound yet, the play intent doubles as the bind intent.
                this.serviceStarting = true;
                bindService(i, this.playerConnection, BIND_AUTO_CREATE);
            }
        }
    }

    private void loadPlaylistWithMaxAge(long maxAge) {
        // The answer arrives as a broadcast for PlaylistManagerReceiver rather than as a return
        // value.
        Intent i = new Intent("com.mivorio.dev662530.app757573.Audio276276.PlaylistManager.action.LOAD", null, this, Audio276276_PlaylistManager.class);
        i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", "Audio276276_playlist.json");
        i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    /**
     * The manager receives a bare playlist, with the id that names the asset folder, plus the ids
     * of the resource arrays to fill it from, and saves the result to the file that load and save
     * use.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev662530.app757573.Audio276276.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio276276_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio276276/playlist_757573_662530_276276";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.ownerClassName = getClass().getName();
        // The bare list travels through the manager's static slot, while the intent carries only
        // the resource ids, file name and save flag.
        Audio276276_PlaylistManager.setPlaylist(expander.build());
        i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILES_RES_ID", R.array.Audio276276_track_files);
        i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio276276_track_titles);
        i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio276276_track_descriptions);
        i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio276276_track_types);
        i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", "Audio276276_playlist.json");
        i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
    }

    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev662530.app757573.Audio276276.PlaylistManager.action.SAVE", null, this, Audio276276_PlaylistManager.class);
        i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", "Audio276276_playlist.json");
        // The service reads the playlist from the manager's static slot.
        Audio276276_PlaylistManager.setPlaylist(this.playlist);
        startService(i);
    }

    /**
     * An empty or missing service list is replaced by this activity's list without starting
     * playback. When the service already holds this playlist, the activity adopts the service's
     * instance so both share one list and its current index.
     */
    private void joinServicePlaylist() {
        // Both callers check that the playlist is set and call this only once the service is
        // connected.
        Playlist servicePlaylist = this.audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
        }
        else if (this.playlist.isSameAs(servicePlaylist)) {
            this.playlist = servicePlaylist;
        }
    }

    /**
     * Shows the playlist the manager loaded or built.
     */
    private void takeManagerPlaylist() {
        // Reads the manager's static slot; a null slot leaves the current list and view unchanged.
        Playlist newPlaylist = Audio276276_PlaylistManager.getPlaylist();
        if (newPlaylist != null) {
            this.playlist = newPlaylist;
            if (this.audioService != null) {
                // Joining comes first, so the adapter receives the shared instance when the
                // service holds the same list.
                joinServicePlaylist();
            }
            refreshPlaylistView();
            showNowPlaying();
        }
    }

    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            // The adapter is created once. Later calls only hand it the new list.
            if (this.recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio276276);
                this.recyclerView.setAdapter(adapter);
            }
            else {
                ((PlaylistAdapter) this.recyclerView.getAdapter()).setPlaylist(this.playlist);
            }
        }
    }

    /**
     * Listens for the manager's broadcasts that bring a playlist or ask for one to be built.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev662530.app757573.Audio276276.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                Audio276276.this.takeManagerPlaylist();
                // A freshly loaded list is saved again at once, which renews its age.
                if (Audio276276.this.playlist != null) {
                    Audio276276.this.savePlaylist();
                }
            }
            else if ("com.mivorio.dev662530.app757573.Audio276276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // When nothing could be loaded, the playlist is built from the resource arrays.
                Audio276276.this.expandPlaylist();
            }
            else if ("com.mivorio.dev662530.app757573.Audio276276.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // The manager saves the expanded list itself.
                Audio276276.this.takeManagerPlaylist();
            }
        }
    }

    /**
     * Mirrors the service's now-playing text, stopped state and error messages into the track
     * title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // Broadcasts are ignored unless the service plays this activity's playlist.
            if (isPlaylistActive()) {
                if ("com.mivorio.dev662530.app757573.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.NOW_PLAYING_TEXT");
                    // Example: a null or empty text shows the no_track string rather than clearing
                    // the title.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.mivorio.dev662530.app757573.broadcast.STATE_CHANGED".equals(intentAction)) {
                    // A stopped player clears the title.
                    if (AudioService.PlaybackState.Stopped.name().equals(intent.getStringExtra("com.mivorio.dev662530.app757573.extra.STATE"))) {
                        setTrackTitle("");
                    }
                }
                else if ("com.mivorio.dev662530.app757573.broadcast.ERROR".equals(intentAction)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.ERROR_MESSAGE");
                    // A broadcast without a message leaves the title unchanged.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
}
