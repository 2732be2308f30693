/*
 * Runs a playlist screen whose track list is loaded, built and saved by
 * Audio276260_PlaylistManager and played by a bound AudioService. onCreate sends a load request,
 * and PlaylistManagerReceiver handles the reply: a loaded list is shown and saved, a missing one
 * is built from resource arrays, and a built one is shown. Lists pass to and from the manager
 * through its static current-playlist getter and setter, not as intent extras. showPlaylist runs
 * both when a list arrives and when the service connects, so either can come first. A long press
 * opens a progress dialog whose prepare step starts a track info lookup; the helper listener and
 * runnable classes write the package-visible trackInfo fields and open the info dialog.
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
 * Playlist screen: its tracks from the Audio276260 arrays, kept by Audio276260_PlaylistManager
 * (loaded from the saved file, rebuilt from the arrays when there is none, saved again). A tap
 * plays the track through AudioService; a long press offers Track info.
 */
public class Audio276260 extends MivorioActivity
        implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Load, expand and save all pass this same name, so all three act on one saved file.
     */
    private static final String PLAYLIST_FILENAME = "Audio276260_playlist.json";
    private static final String TAG = "Audio";
    private static final String KEY = "Audio276260/playlist_757573_662530_276260";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, one day, sent as the MAX_AGE_MILLISECS extra
     * of the load request.
     */
    private static final long DAY = 86400000L;
    /**
     * The helper classes call showDialog(2) and removeDialog(3) with plain numbers, so these two
     * ids must keep the values 2 and 3.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Used as the context menu group id; onContextItemSelected handles only items in this group.
     */
    private static final int ACTION_TRACK_INFO = 6;
    private static MivorioActivity.ParentLookup parentReachabilityChecker = new MivorioActivity.ParentLookup();
    private View trackInfoView;
    /**
     * Restored by a posted scroll each time the info dialog is prepared; every path that fills new
     * info sets it back to 0.
     */
    int trackInfoScrollY;
    private Playlist playlist;
    private AudioService audioService;
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * Set true just before the info dialog is shown and false on OK or cancel; onPrepareDialog
     * fills the view only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * These fields, like pendingTrackItem and pendingTrackInfoTask, are package-visible so the
     * listener and runnable classes can write them before showing the info dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item chosen from the context menu, read when the progress dialog is prepared. It is cleared
     * when a lookup finishes, fails, is cancelled or the activity is destroyed.
     */
    AudioItem pendingTrackItem;
    /**
     * Kept so the progress dialog's cancel and onDestroy can stop a running lookup.
     */
    TrackInfoTask pendingTrackInfoTask;
    /**
     * Written by Audio276260MetadataListener.onError; volatile, so a write from any thread is seen
     * by the next isNewBadHtml check.
     */
    volatile String lastFailedUrl;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private TextView trackTitleView;
    /**
     * A Handler built with no Looper uses the looper of the thread that creates the activity, the
     * main thread, so its posts run on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Null means not registered. onStart registers only when null, and onStop unregisters and
     * nulls it, so each receiver is registered at most once at a time.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Binding to the playback service. bindRequested stops a second bind while one is pending.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // A list that arrived before the connection is shown again now, so it is compared
            // with, or handed to, the service.
            if (playlist != null) {
                showPlaylist(playlist);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // bindRequested stays true, so onStart does not bind again until onStop has unbound.
            serviceBound = false;
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_playlist);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio276260_activity_title);
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // When the manager is already loading, no second request is sent; its broadcast still
        // reaches the receiver registered in onStart.
        if (!Audio276260_PlaylistManager.isLoading(this)) {
            loadPlaylist(DAY);
        }
        // Volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev662530.app757573.Audio276260.PlaylistManager.action.LOAD", null, this, Audio276260_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds the list from the resource arrays in the manager, which saves it. The list comes back
     * through PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev662530.app757573.Audio276260.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio276260_PlaylistManager.class);
        // The base list is tagged with KEY and this activity's class name before the arrays are
        // applied to it.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = KEY;
        expander.ownerClassName = getClass().getName();
        // The base list travels through the manager's static setter; only resource ids and the
        // file name go as extras.
        Audio276260_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILES_RES_ID", R.array.Audio276260_track_files);
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio276260_track_titles);
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio276260_track_descriptions);
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio276260_track_types);
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The built list is also written to PLAYLIST_FILENAME, so the next load finds a saved
        // file.
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev662530.app757573.Audio276260.PlaylistManager.action.SAVE", null, this, Audio276260_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The setter must run before startService, because the SAVE request carries only the file
        // name and the manager takes the list from this setter.
        Audio276260_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows the list. When the service holds the same list, its copy is shown, so the row and the
     * title of the playing track show; a service with no list takes this one without playing it.
     */
    private void showPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service with no list, or an empty one, gets this list with autoplay off and start
            // position 0, so nothing starts playing.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                audioService.setAutoPlay(false);
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
            } else if (playlist.isSameAs(servicePlaylist)) {
                playlist = servicePlaylist;
            }
        }
        // The adapter is created on the first list only; later lists replace its data.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio276260));
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
        showNowPlaying();
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only with a bound service, a list here and isSameAs matching the two lists.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private void playTrackAt(int position) {
        if (playlist != null) {
            // The index is set even without a service, so the save in onStop keeps the chosen
            // track.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        // Without a row item or a bound service, the index change is the only effect.
        if (item != null && audioService != null) {
            audioService.setAutoPlay(false);
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            // The intent uses the service's own play action and class; the TRACK_INDEX extra picks
            // the track in the list just set.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev662530.app757573.extra.TRACK_INDEX", position);
            startService(intent);
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An unknown or out-of-range position adds no menu entries.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        // The item id carries the list position and the group carries the action.
        menu.setHeaderTitle(playlist.getItem(position).title);
        menu.add(ACTION_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int position = menuItem.getItemId();
        // A -1 id or another group is left to the base activity.
        if (position == -1 || menuItem.getGroupId() != ACTION_TRACK_INFO) {
            return super.onContextItemSelected(menuItem);
        }
        // This only records the item and shows the progress dialog. The lookup itself starts in
        // onPrepareDialog.
        if (playlist != null && playlist.getItem(position) != null) {
            pendingTrackItem = playlist.getItem(position);
            showDialog(DIALOG_GET_TRACK_INFO);
        }
        // Returns true even when the item is gone, so the selection is still consumed.
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // onCreateDialog runs once per id until removeDialog, so this view is inflated
                // once and kept for onPrepareDialog to refill.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // OK and cancel both clear the flag, so a later prepare with stale data
                        // does not refill the view.
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, dismissListener)
                        .setOnCancelListener(cancelListener).create();
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                // Indeterminate, because the lookup reports no progress.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and forgets the item. removeDialog makes the
                        // next showDialog build a fresh dialog, which runs onPrepareDialog again.
                        if (pendingTrackInfoTask != null) {
                            pendingTrackInfoTask.cancel(true);
                            pendingTrackInfoTask = null;
                        }
                        pendingTrackItem = null;
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
            // Each section is refilled on every show; an empty field hides its heading, divider
            // and text together.
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            // A null or empty title shows the track_has_no_title string.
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
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            // The content is not laid out yet during prepare, so the scroll is posted.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                }
            });
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // The lookup starts here, so it runs every time the progress dialog is shown.
            final AudioItem item = pendingTrackItem;
            // No recorded item: the posted runnable removes the progress dialog and shows a toast.
            if (item == null) {
                mainHandler.post(new Audio276260ToastRunnable(this));
            } else if (item.source.isLiveStream()) {
                // A live stream whose status page failed before is not asked again; an empty
                // result is shown straight away.
                if (isNewBadHtml(item.uri)) {
                    // On success the listener calls showTrackInfo; on error codes -3 or -1 it
                    // records the URL, so the next request for it skips the fetch.
                    TrackInfoFetchTask task = new TrackInfoFetchTask(new Audio276260MetadataListener(this, item));
                    pendingTrackInfoTask = task;
                    task.execute(item.uri);
                } else {
                    // A URL that failed before gets the shared empty result, which shows only the
                    // title and description.
                    showTrackInfo(item, LoadResult.empty());
                }
            } else if (item.isAsset()) {
                AssetTrackInfoTask task = new AssetTrackInfoTask(new Audio276260TrackInfoListener(this, item));
                pendingTrackInfoTask = task;
                try {
                    String uri = item.uri;
                    // A non-empty folder is prefixed, e.g. folder "music" and uri "a.mp3" open
                    // "music/a.mp3"; a null or empty folder opens uri as given.
                    if (playlist.folder != null && !"".equals(playlist.folder)) {
                        uri = playlist.folder + '/' + uri;
                    }
                    // openFd throws IOException when the asset cannot be opened, which leads to
                    // the catch below.
                    task.execute(getAssets().openFd(uri));
                } catch (IOException e) {
                    // A missing asset shows the title and description alone.
                    e.printStackTrace();
                    pendingTrackInfoTask = null;
                    pendingTrackItem = null;
                    // Posted through the handler, so the fallback dialog opens after this prepare
                    // call returns.
                    mainHandler.post(new Audio276260TrackInfoRunnable(this, item));
                }
            } else {
                // Other items are looked up by their uri through LocalTrackInfoTask.
                LocalTrackInfoTask task = new LocalTrackInfoTask(new Audio276260TrackInfoListener(this, item));
                pendingTrackInfoTask = task;
                task.execute(item.uri);
            }
        }
    }

    /**
     * Fills the track info of a live stream from its status page, then opens the info dialog.
     */
    void showTrackInfo(final AudioItem item, final LoadResult loadResult) {
        // The pending state is cleared at once, so a cancel that comes before the posted runnable
        // does not act on a finished lookup.
        pendingTrackInfoTask = null;
        pendingTrackItem = null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GET_TRACK_INFO);
                String lineSep = System.getProperty("line.separator");
                // Only the shared empty result, or null, counts as "no status".
                if (loadResult == null || loadResult == LoadResult.empty()) {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                } else {
                    if (loadResult.getSongTitle().length() > 0) {
                        // E.g. item title "Radio" and song "Song" give "Radio", an empty line,
                        // then "Song".
                        trackInfoTitle = item.title + lineSep + lineSep + loadResult.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Any non-zero online value counts as online.
                    String online = loadResult.online != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline);
                    // Five lines, each ended by lineSep except the last: status, current and
                    // unique listeners, peak, maximum, bitrate.
                    trackInfoShoutcast = online + lineSep +
                            getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners) + lineSep +
                            getString(R.string.metadata_peak_listeners, loadResult.peakListeners) + lineSep +
                            getString(R.string.metadata_max_listeners, loadResult.maxListeners) + lineSep +
                            getString(R.string.metadata_bitrate, loadResult.bitrate);
                }
                // A stream has no tags, so artist, album and year are blank and their sections
                // hide.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // Showing the dialog runs onPrepareDialog, which copies these fields into the
                // view.
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    /**
     * Returns false for null. It returns true when the value differs from lastFailedUrl.
     */
    private boolean isNewBadHtml(String url) {
        // Before any failure lastFailedUrl is null, so every non-null url counts as new.
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Shows the service's now-playing text while it plays this list.
     */
    private void showNowPlaying() {
        // Nothing changes while another list plays or the service has no track; broadcasts update
        // the text later.
        if (isPlayingCurrentPlaylist() && audioService.hasTrack()) {
            setTrackTitleText(audioService.getNowPlayingText());
        }
    }

    private void setTrackTitleText(String titleText) {
        // Looked up once and cached.
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        trackTitleView.setText(titleText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binds only when neither bound nor already waiting, so repeated onStart calls make one
        // binding.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev662530.app757573.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Playback state and now-playing text broadcasts from the service.
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app757573.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev662530.app757573.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            registerAppReceiver(audioServiceReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            // The three replies the manager sends to load and expand requests.
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app757573.Audio276260.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev662530.app757573.Audio276260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev662530.app757573.Audio276260.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            registerAppReceiver(playlistManagerReceiver, filter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is saved with its current track, unless a save is already running.
        if (playlist != null && !Audio276260_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // Unbinds only after a bind request and resets both flags, so the next onStart binds
        // again.
        if (bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // After onStop no broadcast reaches this screen; the next onStart registers fresh
        // receivers.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A pending lookup is cancelled so that its result is never delivered.
        if (pendingTrackInfoTask != null) {
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
        }
        pendingTrackItem = null;
        // Dropped so a later callback finds no service.
        audioService = null;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return TAG;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio276260_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another list's playback change nothing here.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev662530.app757573.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleString = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.NOW_PLAYING_TEXT");
                // A null or empty text shows the no_track string.
                if (titleString == null || titleString.length() == 0) {
                    titleString = getString(R.string.no_track);
                }
                setTrackTitleText(titleString);
            } else if ("com.mivorio.dev662530.app757573.broadcast.STATE_CHANGED".equals(action)) {
                // The rows are redrawn so that the mark follows the service's current track.
                if (recyclerView.getAdapter() != null) {
                    // The adapter is refreshed as a whole, since the broadcast does not say which
                    // row changed.
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev662530.app757573.Audio276260.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist pl = Audio276260_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    showPlaylist(pl);
                    // The loaded list is saved again, which keeps it fresh for the next visit.
                    savePlaylist();
                }
            } else if ("com.mivorio.dev662530.app757573.Audio276260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list exists, so the list is built from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev662530.app757573.Audio276260.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Not saved here, because the expand request already asked the manager to save
                // after building.
                Playlist pl = Audio276260_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    showPlaylist(pl);
                }
            }
        }
    }
}
