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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * A playlist kept by Audio276272_PlaylistManager: the saved file is loaded, the list is built from
 * the four Audio276272_track_* arrays when there is none, and it is saved again. A tap plays the
 * track through AudioService; a long press offers its track info.
 */
public class Audio276272 extends MivorioActivity implements
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static final String ACTION_BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev662530.app757573.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_BROADCAST_STATE_CHANGED = "com.mivorio.dev662530.app757573.broadcast.STATE_CHANGED";
    private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev662530.app757573.broadcast.ERROR";

    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev662530.app757573.extra.ERROR_MESSAGE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev662530.app757573.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev662530.app757573.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev662530.app757573.extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = "com.mivorio.dev662530.app757573.extra.STATE";

    private static final String ACTION_AUDIO_START = "com.mivorio.dev662530.app757573.audio.action.START";

    private static final MivorioActivity.ParentLookup parentChecker = new MivorioActivity.ParentLookup();

    /**
     * The playlist id, which is also its asset folder.
     */
    private static final String PLAYLIST_KEY = "Audio276272/playlist_757573_662530_276272";
    private static final String PLAYLIST_FILENAME = "Audio276272_playlist.json";
    /**
     * 86,400,000 ms = one day: an older saved file is built anew.
     */
    private static final long PLAYLIST_MAX_AGE = 86400000L;

    /**
     * Context menu group of "Track info"; the item id is the track position.
     */
    private static final int GROUP_TRACK_INFO = 6;

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * serviceBinding keeps onStart from binding a second time while a bind is under way.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private Playlist playlist;
    private RecyclerView recyclerView;
    private TextView trackTitleView;

    /**
     * Created with the activity, so its posts run on the main thread.
     */
    private final Handler handler = new Handler();

    AudioItem pendingTrackItem;
    TrackInfoTask<?, ?> trackInfoTask;
    private View trackInfoView;

    /**
     * The fields of dialog 2, filled by the helpers and handleTrackResult. dialogGenre shows in the
     * genre section, dialogDescription in the stream section and dialogSource, the
     * item's description, in the description section.
     */
    boolean showingTrackDialog;
    String dialogTitle;
    String dialogArtist;
    String dialogAlbum;
    String dialogGenre;
    String dialogDescription;
    String dialogSource;
    /**
     * The live stream whose status page could not be read; it is not asked again.
     */
    volatile String lastFailedUrl;

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            if (playlist != null) {
                syncWithService();
                updateAdapter();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Shows the playing title and the current row while the service plays this list. It is
     * registered in onStart and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Playback of another screen's list doesn't change this one.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            String action = intent.getAction();
            if (ACTION_BROADCAST_STATE_CHANGED.equals(action)) {
                if (AudioService.PlaybackState.Stopped.name().equals(intent.getStringExtra(EXTRA_STATE))) {
                    setTrackTitle("");
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (ACTION_BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String nowPlaying = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if (ACTION_BROADCAST_ERROR.equals(action)) {
                String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's load and expand broadcasts. It is registered in onStart and
     * unregistered in onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (Audio276272_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)) {
                Playlist newPlaylist = Audio276272_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    syncWithService();
                    updateAdapter();
                    // A loaded list is saved right away; an expanded one is saved by the manager.
                    savePlaylist();
                }
            } else if (Audio276272_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // No saved list could be loaded, so the list is built from the resource arrays.
                expandPlaylist();
            } else if (Audio276272_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                Playlist newPlaylist = Audio276272_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    syncWithService();
                    updateAdapter();
                }
            }
        }
    }

    /**
     * A service with no list is handed this one, without playing it. When the service holds this
     * same list, the activity adopts the service's instance, so its current track shows.
     */
    private void syncWithService() {
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
            } else if (playlist.isSameAs(servicePlaylist)) {
                playlist = servicePlaylist;
                if (audioService.hasTrack()) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
            }
        }
    }

    /**
     * False when either the service or the list is missing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Hands the whole list to the service and starts it at the position. Nothing starts before the
     * service is bound.
     */
    private void playTrack(int position) {
        if ((playlist != null) && playlist.isValidIndex(position) && (audioService != null)) {
            playlist.setCurrentIndex(position);
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, position);
            startService(intent);
        }
    }

    private void setTrackTitle(String title) {
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The first call creates the adapter, and later calls swap the list into it.
     */
    private void updateAdapter() {
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio276272));
        } else {
            ((PlaylistAdapter)recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    /**
     * Results arrive through PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent intent = new Intent(Audio276272_PlaylistManager.ACTION_LOAD,
                null, this, Audio276272_PlaylistManager.class);
        intent.putExtra(Audio276272_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(Audio276272_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty list of this id, then has it fill the list from the resource
     * arrays and save it to PLAYLIST_FILENAME afterwards.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(Audio276272_PlaylistManager.ACTION_EXPAND,
                null, this.getApplicationContext(), Audio276272_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_KEY;
        expander.ownerClassName = getClass().getName();
        Audio276272_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(Audio276272_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio276272_track_files);
        intent.putExtra(Audio276272_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio276272_track_titles);
        intent.putExtra(Audio276272_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio276272_track_descriptions);
        intent.putExtra(Audio276272_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio276272_track_types);
        intent.putExtra(Audio276272_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(Audio276272_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    /**
     * The manager takes the list from setCurrentPlaylist, so the list is set before the service is
     * started.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(Audio276272_PlaylistManager.ACTION_SAVE,
                null, this, Audio276272_PlaylistManager.class);
        intent.putExtra(Audio276272_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        Audio276272_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hooks of the track-info helpers, in the order they call them.

    /**
     * Clears the pending track-info item.
     */
    void stopTrackInfoLoading() {
        pendingTrackItem = null;
    }

    /**
     * Opens the next info dialog scrolled to the top.
     */
    void applyTrackDetails() {
        if (trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollView.scrollTo(0, 0);
            }
        }
    }

    /**
     * Drops the finished track-info task.
     */
    void prepareTrackDialog() {
        trackInfoTask = null;
    }

    /**
     * Shows the live stream's status: its title and, when the status page gives one, the title now
     * playing after a blank line; the status lines go to the stream section. A null result, or
     * LoadResult.empty() compared by identity, leaves only the item title.
     */
    void handleTrackResult(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_PROGRESS);
                if ((result != null) && (result != LoadResult.empty())) {
                    final String lineSeparator = System.getProperty("line.separator");

                    if (result.getSongTitle().length() > 0) {
                        dialogTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                    } else {
                        dialogTitle = item.title;
                    }
                    // A non-zero online value selects the online text.
                    dialogDescription = ((result.online != 0) ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline)) + lineSeparator +
                                    getString(R.string.metadata_current_listeners,
                                            result.currentListeners, result.uniqueListeners) + lineSeparator +
                                    getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                                    getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                                    getString(R.string.metadata_bitrate, result.bitrate);
                } else {
                    dialogTitle = item.title;
                    dialogDescription = "";
                }
                dialogArtist = "";
                dialogAlbum = "";
                dialogGenre = "";
                dialogSource = item.description;
                applyTrackDetails();
                showingTrackDialog = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    /**
     * Showing DIALOG_PROGRESS is what starts the track-info lookup of pendingTrackItem: the status
     * page of a live stream (unless it failed before), else the tags of the asset or file.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackDialog && (trackInfoView != null)) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if ((dialogTitle != null) && (dialogTitle.length() > 0)) {
                        titleView.setText(dialogTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                    showTrackInfoSection(trackInfoView, R.id.artist_heading, R.id.artist_line, R.id.artist_text, dialogArtist);
                    showTrackInfoSection(trackInfoView, R.id.album_heading, R.id.album_line, R.id.album_text, dialogAlbum);
                    showTrackInfoSection(trackInfoView, R.id.year_heading, R.id.year_line, R.id.year_text, null);
                    showTrackInfoSection(trackInfoView, R.id.genre_heading, R.id.genre_line, R.id.genre_text, dialogGenre);
                    showTrackInfoSection(trackInfoView, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, dialogDescription);
                    showTrackInfoSection(trackInfoView, R.id.description_heading, R.id.description_line, R.id.description_text, dialogSource);
                }
                break;

            case DIALOG_PROGRESS:
                final AudioItem infoItem = pendingTrackItem;
                if (infoItem == null) {
                    // Nothing to look up: the progress dialog closes with the failure toast.
                    handler.post(new TrackInfoErrorRunnable(this));
                } else if (infoItem.source.isLiveStream()) {
                    if ((infoItem.uri != null) && !infoItem.uri.equals(lastFailedUrl)) {
                        TrackInfoFetchTask fetchTask = new TrackInfoFetchTask(new TrackInfoResultListener(this, infoItem));
                        trackInfoTask = fetchTask;
                        fetchTask.execute(infoItem.uri);
                    } else {
                        handleTrackResult(infoItem, LoadResult.empty());
                    }
                } else {
                    TrackInfoListener listener = new TrackInfoLoadedListener(this, infoItem);
                    if (infoItem.isAsset()) {
                        try {
                            String fileName = infoItem.uri;
                            // Asset paths are relative to the playlist folder when one is set.
                            if ((playlist.folder != null) && !"".equals(playlist.folder)) {
                                fileName = playlist.folder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                            trackInfoTask = assetTask;
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            // An asset that can't be opened shows its title and description only.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            handler.post(new ShowEmptyTrackInfoRunnable(this, infoItem));
                        }
                    } else {
                        LocalTrackInfoTask localTask = new LocalTrackInfoTask(listener);
                        trackInfoTask = localTask;
                        localTask.execute(infoItem.uri);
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
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackDialog = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackDialog = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_PROGRESS:
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                // Cancelling stops the running lookup; the next showDialog creates the dialog
                // afresh and starts a new one.
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                        }
                        pendingTrackItem = null;
                        removeDialog(DIALOG_PROGRESS);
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

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_playlist);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio276272_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio276272_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // While the manager is already loading or expanding, its broadcast brings the list.
        if (!Audio276272_PlaylistManager.isLoadingOrExpanding(this)) {
            loadPlaylist(PLAYLIST_MAX_AGE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(ACTION_AUDIO_START, null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_BROADCAST_STATE_CHANGED);
            filter.addAction(ACTION_BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(ACTION_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            registerAppReceiver(audioServiceReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(Audio276272_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            filter.addAction(Audio276272_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(Audio276272_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            registerAppReceiver(playlistManagerReceiver, filter);
        }
    }

    /**
     * Back from another screen: EXPANDED (expanded but not saved) expands again and SAVED loads the
     * saved file again; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        PlaylistStatus status = Audio276272_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(PLAYLIST_MAX_AGE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves only when the manager isn't already saving or expanding.
        if ((playlist != null) && !Audio276272_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops a track-info lookup that would otherwise report back to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if ((item.getGroupId() == GROUP_TRACK_INFO) && (playlist != null)) {
            AudioItem pressedItem = playlist.getItem(item.getItemId());
            if (pressedItem != null) {
                // Showing the progress dialog starts the lookup in onPrepareDialog.
                pendingTrackItem = pressedItem;
                showDialog(DIALOG_PROGRESS);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onItemClick(final int position) {
        playTrack(position);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item = (playlist != null) ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
    }

	/**
	 * Passes a track-info result for one item back to its owner.
	 */
	static final class TrackInfoResultListener implements AudioLoader.Listener
	{
		//{{{  Private instance variables
		//##################
		private final Audio276272 owner;
		private final AudioItem item;
		//##################
		//}}}
		
		
		//{{{  Constructor
		//##################
		TrackInfoResultListener(final Audio276272 owner, final AudioItem item)
		{
			this.owner = owner;
			this.item = item;
		}
		//##################
		//}}}
		
		
		//{{{  onResult()
		//##################
		@Override
		public final void onResult(final LoadResult result)
		{
			owner.handleTrackResult(item, result);
		}
		//##################
		//}}}
		
		
		//{{{  onError()
		//##################
		@Override
		public final void onError(final String streamUrl, final int errorCode)
		{
			// Only these error codes keep the stream's URL
			switch (errorCode)
			{
				// A later URL for these codes overwrites an earlier one. Any other code leaves
				// lastFailedUrl as it was.
				case -3:
				case -1:
					owner.lastFailedUrl = streamUrl;
					break;
				default:
					break;
			}
		}
		//##################
		//}}}
	}

	/**
	 * Closes the progress dialog, copies the loaded track details into the owner's dialog fields,
	 * then shows the track-info dialog.
	 */
	static final class TrackInfoLoadedListener implements TrackInfoListener
	{
		//{{{  Private instance variables
		//##################
		private final Audio276272 owner;
		private final AudioItem item;
		//##################
		//}}}
		
		
		//{{{  Constructor
		//##################
		TrackInfoLoadedListener(final Audio276272 owner, final AudioItem item)
		{
			this.owner = owner;
			this.item = item;
		}
		//##################
		//}}}
		
		
		//{{{  onTrackInfoLoaded()
		//##################
		@Override
		public final void onTrackInfo(final TrackInfo trackInfo)
		{
			owner.removeDialog(DIALOG_PROGRESS);
			
			owner.stopTrackInfoLoading();
			
			owner.dialogTitle = item.title;
			// A null trackInfo blanks artist, album and genre, so no values from an earlier track
			// remain on the owner.
			if (trackInfo != null)
			{
				owner.dialogArtist = trackInfo.artist;
				owner.dialogAlbum = trackInfo.album;
				owner.dialogGenre = trackInfo.genre;
			}
			else
			{
				owner.dialogArtist = "";
				owner.dialogAlbum = "";
				owner.dialogGenre = "";
			}
			// The stream section is always cleared, because a file has no stream status.
			owner.dialogDescription = "";
			owner.dialogSource = item.description;
			
			owner.applyTrackDetails();
			
			owner.showingTrackDialog = true;
			
			owner.prepareTrackDialog();
			
			owner.showDialog(DIALOG_TRACK_INFO);
		}
		//##################
		//}}}
		
	}
}
