/*
 * Shows one section's playlist in a RecyclerView, keeps it in step with a bound AudioService, and
 * opens track-info dialogs. onCreate asks the playlist manager service for the saved playlist.
 * PlaylistManagerReceiver then adopts the loaded playlist or asks for one built from the resource
 * arrays, and every adopted playlist is joined with the service's through joinServicePlaylist and
 * shown by refreshList. onStart binds the service and registers both receivers, and onStop undoes
 * all three. A context-menu choice sets pendingTrackItem and shows dialog 3, whose onPrepareDialog
 * starts a lookup; the lookup's listener fills the track fields and shows dialog 2, which
 * onPrepareDialog fills from them.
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
 * Playlist screen for one audio section: its tracks, the playing track's title and track info.
 * The playlist comes from Audio276274_PlaylistManager (the saved file, or the resource arrays
 * when there is none) and plays through AudioService.
 */
public class Audio276274 extends MivorioActivity implements PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance shares one helper; it is read only by isParentReachable.
     */
    private static MivorioActivity.ParentLookup activityHelper = new MivorioActivity.ParentLookup();
    protected RecyclerView playlistRecycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Vertical offset that onPrepareDialog scrolls dialog 2 to. Every path that loads new info
     * sets it to 0, so the dialog opens at the top.
     */
    int trackInfoScrollY;

    /**
     * The track fields are written by showTrackInfo or Audio276274TrackInfoListener and read by
     * onPrepareDialog when it fills dialog 2.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackUrl;
    /**
     * Set to true once the track fields hold a result. onPrepareDialog fills dialog 2 only while
     * it is true, and the dialog's OK and cancel handlers reset it.
     */
    boolean trackInfoLoaded;

    /**
     * The item chosen in the context menu, read by onPrepareDialog for dialog 3. It is cleared
     * when a lookup finishes, is cancelled or cannot open its asset.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup, kept so that cancelling the progress dialog, or onDestroy, can stop it.
     */
    TrackInfoTask trackInfoTask;
    /** The live stream whose status page failed with code -1 or -3; it is not asked again. */
    volatile String lastFailedUrl;

    /**
     * The last text given to setTrackTitle. AudioServiceReceiver compares it with the no_track
     * string to decide whether a stop blanks the title.
     */
    private String statusText;
    private View trackInfoView;
    private TextView trackTitleView;
    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers it,
     * and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Null until the manager answers. After joinServicePlaylist it may be the service's own
     * instance.
     */
    private Playlist playlist;

    private AudioService audioService;
    /**
     * serviceBound is set by the connection callback. serviceBindRequested is set as soon as
     * bindService is called, so a second onStart does not bind again and onStop unbinds even
     * before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Created with the activity, so the runnables posted to it run on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Sends LOAD with the file name and the maximum age. PlaylistManagerReceiver handles the
     * LOADED or NOT_LOADED broadcast that follows.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        Intent loadIntent = new Intent("com.mivorio.dev662530.app757573.Audio276274.PlaylistManager.action.LOAD", null,
                this, Audio276274_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", "Audio276274_playlist.json");
        loadIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * The manager's playlist is set to an empty one with this screen's id before the service
     * starts; the manager adds the tracks of the four arrays and saves the result.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev662530.app757573.Audio276274.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio276274_PlaylistManager.class);

        // id, source and owner are set before build, so the playlist the manager fills carries
        // them.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio276274/playlist_757573_662530_276274";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.ownerClassName = getClass().getName();
        Audio276274_PlaylistManager.setPlaylist(expander.build());

        // Only resource ids are sent; the manager reads the arrays itself.
        expandIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio276274_track_files);
        expandIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio276274_track_titles);
        expandIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio276274_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio276274_track_types);

        expandIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME",
                "Audio276274_playlist.json");
        // The manager saves the result itself, which is why the PLAYLIST_EXPANDED branch of the
        // receiver does not call savePlaylist, while the PLAYLIST_LOADED branch does.
        expandIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev662530.app757573.Audio276274.PlaylistManager.action.SAVE", null, this,
                Audio276274_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME",
                "Audio276274_playlist.json");
        // The save intent carries only the file name. The playlist itself is handed to the manager
        // through setPlaylist, so that call must come before startService.
        Audio276274_PlaylistManager.setPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Called by the stream listener (Audio276274MetadataListener) on the main thread. All view and dialog work is posted
     * to handler.
     */
    void showTrackInfo(final AudioItem trackItem, final LoadResult result) {
        // Cleared before the post, so a cancel of the progress dialog that comes after this finds
        // no task to stop.
        trackInfoTask = null;
        pendingTrackItem = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Closes and discards the progress dialog, so the next lookup gets a fresh one.
                removeDialog(3);
                String newline = System.getProperty("line.separator");
                // LoadResult.empty() stands for a lookup that gave nothing: only the title shows.
                if (result != null && result != LoadResult.empty()) {
                    // With item title "Radio One" and song title "Song A", trackTitle becomes
                    // "Radio One", a blank line, then "Song A".
                    if (result.getSongTitle().length() > 0) {
                        trackTitle = trackItem.title + newline +
                                newline +
                                result.getSongTitle();
                    } else {
                        trackTitle = trackItem.title;
                    }
                    // Any non-zero online value counts as online.
                    int statusStringId = result.online != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline;
                    // The status line comes first, then current and unique listeners, peak,
                    // maximum and bitrate, each on its own line through its format string.
                    trackComment = getString(statusStringId) + newline
                            + getString(R.string.metadata_current_listeners,
                                    result.currentListeners,
                                    result.uniqueListeners) + newline
                            + getString(R.string.metadata_peak_listeners,
                                    result.peakListeners) + newline
                            + getString(R.string.metadata_max_listeners,
                                    result.maxListeners) + newline
                            + getString(R.string.metadata_bitrate,
                                    result.bitrate);
                } else {
                    trackTitle = trackItem.title;
                    trackComment = "";
                }
                // A stream lookup gives no artist, album or genre, so these are emptied to clear
                // any values left by an earlier file lookup.
                trackArtist = "";
                trackAlbum = "";
                trackGenre = "";
                trackUrl = trackItem.uri;
                trackInfoScrollY = 0;
                trackInfoLoaded = true;
                // Dialog 2 is filled in by onPrepareDialog from the fields set just above.
                showDialog(2);
            }
        });
    }

    /**
     * Handles service broadcasts by updating the title line and redrawing rows, but only while the
     * service holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Drops broadcasts about another playlist, and any that arrive before the service is
            // bound or the playlist is loaded. This also keeps audioService non-null for the code
            // below.
            if(!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev662530.app757573.broadcast.STATE_CHANGED".equals(action)) {
                // A missing STATE extra, or one that is not a PlaybackState name, is ignored.
                String stateName = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.STATE");
                if (stateName == null) {
                    return;
                }
                AudioService.PlaybackState state;
                try {
                    state = AudioService.PlaybackState.valueOf(stateName);
                } catch (IllegalArgumentException e) {
                    return;
                }
                // Preparing shows the service's now-playing text. Stopped blanks the title unless
                // it already shows no_track, so that message is kept.
                if (state == AudioService.PlaybackState.Preparing) {
                    setTrackTitle(audioService.getNowPlayingText());
                } else if (state == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                }
                // Redraws every row so the playing marker follows the new state.
                RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev662530.app757573.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes no_track. Non-empty text while stopped is blanked,
                // unless the status already reads no_track, in which case the received text is
                // shown. For example, when stopped with status "Song A", the title becomes "".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev662530.app757573.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.ERROR_MESSAGE");
                // A missing message leaves the title unchanged.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * A saved playlist is loaded and saved again; without one (none, stale or unreadable) the
     * playlist is built from the resource arrays and saved by the manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev662530.app757573.Audio276274.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist is handed over through the manager's static getter. A null result
                // leaves the current playlist as it is.
                Playlist loadedPlaylist = Audio276274_PlaylistManager.getPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    joinServicePlaylist();
                    refreshList();
                    // Saved after the join, so if the service's instance was adopted, that
                    // instance is what gets saved.
                    savePlaylist();
                }
            } else if("com.mivorio.dev662530.app757573.Audio276274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if("com.mivorio.dev662530.app757573.Audio276274.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // As with LOADED, a null playlist is ignored.
                Playlist expandedPlaylist = Audio276274_PlaylistManager.getPlaylist();
                if(expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    joinServicePlaylist();
                    refreshList();
                }
            }
        }
    }

    /**
     * A service with no playlist or an empty one takes the activity's playlist. A service already
     * playing this playlist keeps its instance, which the list then shows.
     */
    private void joinServicePlaylist() {
        // Needs both the playlist and the service. Both the playlist broadcasts and
        // onServiceConnected call this, so whichever arrives second does the join.
        if(playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // autoPlay is false, so playback waits for a tap on a row.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
            } else if(playlist.isSameAs(servicePlaylist)) {
                playlist = servicePlaylist;
                if(audioService.hasTrack()) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
            }
        }
    }

    /**
     * statusText is recorded even when the view cannot be found.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        // The view is looked up once and cached; onStop clears the cache.
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The adapter is created once. Later calls only swap in the current playlist.
     */
    private void refreshList() {
        // The adapter gets this activity as its context, click listener and context-menu listener.
        if(playlistRecycler.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio276274);
            playlistRecycler.setAdapter(adapter);
        } else {
            ((PlaylistAdapter)playlistRecycler.getAdapter()).setPlaylist(playlist);
        }
    }

    /**
     * Checks only which playlist the service holds, not whether it is playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * True for any non-null url other than lastFailedUrl. While lastFailedUrl is null, every
     * non-null URL passes; a null url gives false.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null && !url.equals(lastFailedUrl));
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row no longer bound, are ignored.
        if(position >= 0) {
            playTrackAt(position);
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // Menu item ids are the row position and group ids are the action, as
        // onContextItemSelected reads them.
        if(playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        // Group 6 marks the track-info action.
        AudioItem item = playlist.getItem(position);
        contextMenu.setHeaderTitle(item.title);
        contextMenu.add(6, position, 0,
                R.string.audio_context_menu_track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        if(menuItem.getGroupId() == 6) {
            // The position is checked again because the playlist may have been replaced since the
            // menu was built.
            if(playlist != null && playlist.isValidIndex(menuItem.getItemId())) {
                pendingTrackItem = playlist.getItem(menuItem.getItemId());
                // showDialog calls onPrepareDialog, which starts the lookup for pendingTrackItem.
                showDialog(3);
            }
            // Group 6 is consumed even when the index is no longer valid.
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio276274_activity_title);

        playlistRecycler = (RecyclerView)findViewById(R.id.recycler);
        playlistRecycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistRecycler.setLayoutManager(layoutManager);

        // A recreated screen whose manager is still loading waits for that answer instead of
        // asking again.
        if(savedInstanceState == null || !Audio276274_PlaylistManager.isLoading(this)) {
            // 24 × 60 × 60 × 1000 = 86,400,000 ms: an older saved playlist is built anew.
            startPlaylistLoad(24 * 60 * 60 * 1000);
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Each dialog is built once per id until removeDialog drops it; onPrepareDialog then
        // updates it every time it is shown.
        Dialog dialog;
        switch(id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field because onPrepareDialog fills it on each show.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog clears the flag, so onPrepareDialog leaves
                                // the view alone until a new lookup sets it again.
                                trackInfoLoaded = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoLoaded = false;
                            }
                        });

                dialog = builder.create();
                break;

            case 3:
                // Indeterminate, because the lookup reports no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running lookup.
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any track-info lookup so its listener does not post dialogs to a destroyed
        // activity.
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        // Drops the service reference; the binding itself is released in onStop.
        audioService = null;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            // Filled only after a lookup has stored its data and the view exists.
            if(trackInfoLoaded && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                // A null or empty title falls back to track_has_no_title.
                if (trackTitle != null && trackTitle.length() > 0) {
                    titleTextView.setText(trackTitle);
                } else {
                    titleTextView.setText(getString(R.string.track_has_no_title));
                }
                // Each section gets its heading, line and text views with the value to show.
                showTrackInfoSection(trackInfoView, R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist);
                showTrackInfoSection(trackInfoView, R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
                showTrackInfoSection(trackInfoView, R.id.genre_heading, R.id.genre_line, R.id.genre_text, trackGenre);
                showTrackInfoSection(trackInfoView, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackComment);
                showTrackInfoSection(trackInfoView, R.id.path_heading, R.id.path_line, R.id.path_text, trackUrl);
                // This screen has no year or description.
                showTrackInfoSection(trackInfoView, R.id.year_heading, R.id.year_line, R.id.year_text, null);
                showTrackInfoSection(trackInfoView, R.id.description_heading, R.id.description_line, R.id.description_text, null);
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                // Posted so the scroll runs after the new text has been laid out.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                    }
                });
            }
        } else if(id == 3) {
            // Starts the lookup for the item chosen in the context menu.
            final AudioItem trackItem = pendingTrackItem;
            if(trackItem != null) {
                // Live streams are asked through their status page. Other items go to a file or
                // asset reader.
                if (trackItem.source.isLiveStream()) {
                    // A live stream whose status page failed last time is not asked again. Its
                    // info is shown at once with an empty result.
                    if (isNewBadHtml(trackItem.uri)) {
                        // The listener's onResult calls showTrackInfo, and onError may record the
                        // URL in lastFailedUrl.
                        TrackInfoFetchTask fetchTask = new TrackInfoFetchTask(new Audio276274MetadataListener(this, trackItem));
                        trackInfoTask = fetchTask;
                        fetchTask.execute(trackItem.uri);
                    } else {
                        showTrackInfo(trackItem, LoadResult.empty());
                    }
                } else {
                    // The same listener serves asset and local lookups.
                    TrackInfoListener trackInfoListener = new Audio276274TrackInfoListener(this, trackItem);
                    if(trackItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoListener);
                        trackInfoTask = assetTask;
                        try {
                            // Asset paths are relative to the playlist's folder when one is set.
                            String path = trackItem.uri;
                            // For example, with folder "music" and uri "a.mp3", the path becomes
                            // "music/a.mp3". The playlist is non-null here because
                            // pendingTrackItem came from it.
                            if(playlist.folder != null && !"".equals(playlist.folder)) {
                                path = playlist.folder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetTask.execute(afd);
                        } catch(IOException ioe) {
                            // An asset that cannot be opened shows the item's own fields.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            handler.post(new Audio276274TrackInfoRunnable(this, trackItem));
                        }
                    } else {
                        // A local item is read through its uri.
                        LocalTrackInfoTask localTask = new LocalTrackInfoTask(trackInfoListener);
                        trackInfoTask = localTask;
                        localTask.execute(trackItem.uri);
                    }
                }
            } else {
                // With no pending item there is nothing to look up: the progress dialog is closed
                // with the failure toast.
                handler.post(new Audio276274ToastRunnable(this));
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // BIND_AUTO_CREATE starts the service if it is not running. The guards keep this to one
        // bind per start.
        if(!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev662530.app757573.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Both receivers are registered only between onStart and onStop.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev662530.app757573.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev662530.app757573.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev662530.app757573.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            registerAppReceiver(audioServiceReceiver, audioServiceFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev662530.app757573.Audio276274.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev662530.app757573.Audio276274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev662530.app757573.Audio276274.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            registerAppReceiver(playlistManagerReceiver, playlistFilter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // unbindService throws IllegalArgumentException for a connection that was never bound,
        // hence the flag check.
        if(serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropped so the next lookup finds the view again.
        trackTitleView = null;
    }

    /**
     * Marks the tapped index on the playlist, hands the playlist to the service and sends it a
     * play intent with that index.
     */
    private void playTrackAt(int newPosition) {
        if(playlist != null) {
            playlist.setCurrentIndex(newPosition);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)playlistRecycler.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            // The item is read from the adapter only to confirm that the row exists.
            item = adapter.getItem(newPosition);
        }

        // Nothing is sent when there is no adapter yet (no playlist) or the service is not bound.
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            // The action and class are taken from the service, so the intent reaches that same
            // service.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev662530.app757573.extra.TRACK_INDEX", newPosition);
            startService(intent);
        }
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Local binding: the binder is cast to ServiceBinder and the service is read from its
            // serviceReference.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // If the playlist arrived first, the join happens here; otherwise
            // PlaylistManagerReceiver does it.
            if(playlist != null) {
                joinServicePlaylist();
                refreshList();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService stays set until onDestroy.
            serviceBound = false;
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio276274_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent counts as reachable when the helper finds it for "material".
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_playlist);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
