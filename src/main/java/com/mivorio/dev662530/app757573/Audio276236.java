/*
 * Shows one fixed playlist of audio tracks as a scrolling list with transport, seek, shuffle and
 * repeat controls, and drives the bound AudioService mostly by sending it intents rather than
 * calling its play methods. An expandable playlist is loaded or expanded by
 * Audio276236_PlaylistManager, which hands it back through a static current-playlist slot and
 * reports the outcome by broadcast; any other playlist is built at once from parallel array
 * resources. Player broadcasts reach AudioServiceReceiver, which updates the screen only while the
 * service's queue is the same playlist as the activity's. Shuffle and repeat modes live in a
 * shared preferences file and are pushed to both the local playlist and the service queue. onStart
 * binds the service and registers the receivers, and onStop saves, unbinds and unregisters them,
 * so service-dependent paths check for a null service first.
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
import android.support.v4.view.MenuItemCompat;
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
 * Also serves as the PlaylistAdapter's row-click and context-menu listener; refreshList passes
 * this activity to the adapter in those roles, so row taps arrive in onItemClick and long presses
 * in onCreateItemContextMenu.
 */
public class Audio276236 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Registered in onStart and unregistered in onStop, so it only runs while the activity is
     * started. It mirrors player broadcasts into the seek bar, time labels, play/pause buttons,
     * blinking time text and list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The action picks the branch below; an action matching none of them falls through
            // with no effect.
            String action = intent.getAction();

            // Handle messages from the audio service only if they're meant for our playlist.
            if (!isServiceOnCurrentPlaylist()) {
                return;
            }

            // STATE_CHANGED carries the player state as an enum constant name. Each state sets the
            // controls directly here, and the list is redrawn afterwards so rows can show which
            // track is playing.
            if ("com.mivorio.dev662530.app757573.broadcast.STATE_CHANGED".equals(action)) {
                // A missing STATE extra, or one that is not a PlaybackState name, is ignored.
                String stateName = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.STATE");
                intent.getIntExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
                if (stateName == null) {
                    return;
                }
                AudioService.PlaybackState playbackState;
                try {
                    playbackState = AudioService.PlaybackState.valueOf(stateName);
                } catch (IllegalArgumentException e) {
                    return;
                }
                // Update button states
                switch (playbackState) {
                    // seekBar is nulled in onStop, so it may need to be found again before it is
                    // reset. A stop returns the bar to 0 and the time to "0:00", shows the play
                    // button and halts the pause blinking with the time left visible.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared only when it is not already the no_track text, so a
                        // "no track" message stays on screen after a stop.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateSeekBar re-reads duration and position from the service and, while
                        // it is playing, starts the one-second seekBarUpdater loop that keeps the
                        // bar moving.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // While paused the blinker toggles the current-time label on and off; the
                        // Stopped, Playing and Preparing branches and onStop stop it and leave the
                        // label visible.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Preparing:
                        // During preparation the title comes from the service's now-playing text,
                        // and the pause button is shown already, before playback actually starts.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // recyclerView is assigned in onCreate, which runs before onStart registers this
                // receiver, so it is set here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev662530.app757573.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra uses the same units as the seek bar maximum, which
                // updateSeekBar takes from getDuration; a missing extra resets the bar and time
                // text to 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev662530.app757573.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev662530.app757573.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing now-playing text is shown as the no_track string. A
                // non-empty text is blanked while the service is Stopped and the title is not
                // already no_track, matching the Stopped branch above so a late text broadcast
                // does not bring back a stopped track's name.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null)
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if (!"com.mivorio.dev662530.app757573.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev662530.app757573.broadcast.ERROR".equals(action)) {
                // This branch is reached for the ERROR action only, since that action is never
                // TRACK_CHANGED; a present message replaces the track title and a missing one
                // changes nothing.
                String message = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev662530.app757573.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the results of the LOAD, EXPAND and SAVE requests sent to
     * Audio276236_PlaylistManager. The playlist itself is not in the broadcast; it is read from
     * the manager's static getCurrentPlaylist slot.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev662530.app757573.Audio276236.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, because it compares the service queue
                // with the old playlist: true when the service has no queue or is following this
                // screen's playlist, in which case the new playlist is handed to it below.
                boolean pushPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist));
                // The stored preferences win over whatever modes the loaded playlist carries, so a
                // reload never changes the user's shuffle or repeat choice.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio276236_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // updateServiceQueue may already give the playlist to the service, carrying
                    // over the service's current track index and playback state before the list
                    // redraws.
                    updateServiceQueue(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // The loaded playlist is written back through the manager. The EXPANDED branch
                    // below does not do this, because expandPlaylist already asks the manager to
                    // save after expanding.
                    savePlaylist();
                    if (pushPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // A reload does not arrive as a STATE_CHANGED broadcast, so a service already
                    // paused on this playlist would not blink without this restart.
                    if ((audioService != null)
                            && isServiceOnCurrentPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev662530.app757573.Audio276236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a usable saved copy the playlist is expanded from the array resources
                // instead; that result comes back here as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev662530.app757573.Audio276236.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as the LOADED branch, computed before playlist is replaced so the
                // check still compares against the old playlist.
                boolean pushPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio276236_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServiceQueue(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (pushPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs whether or not a playlist was returned, so the refresh action view opened
                // by expandPlaylist is always closed once expansion ends.
                collapseRefreshAction();
            } else if (!"com.mivorio.dev662530.app757573.Audio276236.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev662530.app757573.Audio276236.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Reached only for the ERROR action. Only the ERROR_EXPANDING status closes the
                // refresh action view; any other status is ignored.
                String statusString = intent.getStringExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // A STATUS extra that is not an exact PlaylistStatus constant name is ignored.
                    PlaylistStatus status;
                    try {
                        status = PlaylistStatus.valueOf(statusString);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (status) {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Background pass that brings cache entries for each playlist track in line with files on disk
     * and with the player's state. doInBackground returns a Boolean telling whether any entry
     * changed, and onPostExecute redraws the list only in that case. Before execute, activity must
     * reference the owning Audio276236, since every field is read through it.
     */
    final class CacheStatusTask extends AsyncTask
    {
        Audio276236 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changedVisualState = false;

            // Needs both a playlist and a bound cache service; otherwise nothing is checked and
            // false is returned.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean removeDeletedItems = CachePreferences.isAutoDelete();
                boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();
                // Find current track and check all streaming tracks
                if (activity.audioService != null) {
                    // currentTrack is the service's item only when the service plays this
                    // playlist; otherwise AudioItem.empty() is used, so no row counts as the
                    // current track.
                    boolean serviceOnPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = (serviceOnPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // isCancelled is checked on every iteration so that cancel(true) from onStop
                    // ends a long pass between tracks.
                    for (int index = 0; (index < trackCount) && !isCancelled(); ++index) {
                        AudioItem trackItem = activity.playlist.getItem(index);
                        if (trackItem != null) {
                            String trackUri = trackItem.uri;
                            boolean isCurrentTrack = trackItem.isSameAs(currentTrack);
                            boolean resetStatus = false;
                            if (activity.audioCacheService.hasItem(trackUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
                                // A complete entry is kept complete only when its cached file
                                // exists at the cache service's path; otherwise it is marked
                                // incomplete and the list needs a redraw.
                                if (cacheItem.complete) {
                                    // We have a cache item associated with our URI and it's marked as completed.
                                    // Make sure we have a corresponding cached file.
                                    boolean foundFile = false;
                                    if (removeDeletedItems
                                            && (activity.audioCacheService != null)
                                            && (trackUri != null)
                                            && (trackUri.length() > 0) ) {
                                        String filePath = activity.audioCacheService.getFilePath(trackUri);
                                        File file = new File(filePath);
                                        if (file.exists()) {
                                            foundFile = true;
                                        }
                                    }
                                    if (!foundFile) {
                                        activity.audioCacheService.setComplete(trackUri, false);
                                        changedVisualState = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, QUEUED entries are started as downloads,
                                // except for tracks that are not downloadable or are live streams.
                                // Otherwise a PLAYING or STREAMING mark on any track other than
                                // the service's current one is old and is reset to STOPPED.
                                if (downloadQueued && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (trackItem.isDownloadable() && !trackItem.source.isLiveStream()) {
                                        activity.audioCacheService.download(trackItem.uri, false, false);
                                    }
                                } else {
                                    if (((cacheState == CacheItem.CacheState.PLAYING)
                                            || (cacheState == CacheItem.CacheState.STREAMING)) && (!serviceOnPlaylist || !isCurrentTrack)) {
                                        resetStatus = true;
                                    }
                                }
                                if (resetStatus) {
                                    activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                    changedVisualState = true;
                                }
                            }
                            // The current track's entry follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player leaves whatever
                            // status was set above.
                            if (serviceOnPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
                                        changedVisualState = true;
                                    } else {
                                        activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
                                        changedVisualState = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
                                    changedVisualState = true;
                                }
                            }
                        }
                    }
                }
                // Without the audio service, only check that completed items still have their files
                else {
                    int trackCount = activity.playlist.size();
                    for (int index = 0; (index < trackCount) && !isCancelled(); ++index) {
                        AudioItem trackItem = activity.playlist.getItem(index);
                        if (trackItem != null) {
                            String trackUri = trackItem.uri;
                            if (activity.audioCacheService.hasItem(trackUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
                                if (cacheItem.complete) {
                                    boolean foundFile = false;
                                    if (removeDeletedItems
                                            && (activity.audioCacheService != null)
                                            && (trackUri != null)
                                            && (trackUri.length() > 0) ) {
                                        String filePath = activity.audioCacheService.getFilePath(trackUri);
                                        File file = new File(filePath);
                                        if (file.exists()) {
                                            foundFile = true;
                                        }
                                    }
                                    if (!foundFile) {
                                        activity.audioCacheService.setComplete(trackUri, false);
                                        changedVisualState = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }
            return new Boolean(changedVisualState);
        }

        @Override
        protected final void onCancelled()
        {

        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changedVisualState = (Boolean) result;

            // A cancelled task changes nothing on screen; otherwise the adapter is notified only
            // when some entry actually changed.
            if (!isCancelled()) {
                if (changedVisualState && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Request code for the system write-settings screen, matched in onActivityResult; kept apart
     * from the request codes 1 to 3 that requestPermissions uses.
     */
    private static final int REQUEST_CODE_WANT_WRITE_SETTINGS = 50;

    private static boolean sFirstRun = true;
    /**
     * Static, so one checker is shared by every instance; used by isParentReachable.
     */
    private static MivorioActivity.ParentLookup sParentChecker = new MivorioActivity.ParentLookup();

    /**
     * Set once onServiceConnected has run and cleared on disconnect or in onStop; with
     * bindRequested it stops onStart from binding twice and tells onStop whether to unbind.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so a bind still pending
     * is also unbound in onStop.
     */
    private boolean bindRequested = false;
    /**
     * Together with the next three flags, gates both the context-menu entries added in
     * onCreateItemContextMenu and the matching handlers in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;

    /**
     * Read by onCreateOptionsMenu: when true the share item is pinned to the toolbar with an icon,
     * otherwise it is removed from the menu.
     */
    private boolean shareMenuVisible = false;

    /**
     * Flipped on each blinker tick, so the current-time label alternates between visible and
     * invisible while paused.
     */
    private boolean blinkOn = false;
    /**
     * Created with the constructing thread's Looper, so runnables posted by showTrackInfo and
     * onPrepareDialog run there and can touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Connection to AudioService. On connect it keeps the service instance, brings the seek bar
     * and indicators up to date and settles which playlist object the service and the activity
     * share.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance is taken from the binder's serviceReference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused on this playlist when the activity binds gets the
            // blinking time label straight away.
            if (isServiceOnCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist serviceQueue = audioService.getPlaylist();
                // An empty service queue receives this playlist without autoplay. If the service
                // already holds the same playlist, the activity adopts the service's instance
                // instead, so both work on one object and share its current index and modes.
                if ((serviceQueue == null) || (serviceQueue.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(serviceQueue)) {
                        playlist = serviceQueue;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceQueue);
                        }
                    }
                }
                // A pending refresh starts the first track as soon as a service is available, then
                // clears the flag so it runs once.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // The indicators are redrawn from the stored preferences, not from the service queue's
            // own modes.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    private boolean cacheServiceBound;
    /**
     * Connection to AudioCacheService; on connect the service is kept and asked to save its state
     * to CACHE_SAVE_FILE, and on disconnect the cache session is dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.requestSave(CACHE_SAVE_FILE);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheSession = null;
        }
    };
    /**
     * The activity's queue; replaced by a loaded or expanded playlist in PlaylistManagerReceiver
     * or by the service's own instance in onServiceConnected.
     */
    private Playlist playlist;
    private static final String PLAYLIST_SAVE_FILE = "Audio276236_playlist.json";
    private static final String CACHE_SAVE_FILE = "Audio276236_cache.dat";
    private static final String PLAYLIST_NAME = "playlist_757573_662530_276236";
    /**
     * Used as the playlist id in both onCreate and expandPlaylist, so a built and an expanded
     * playlist carry the same id.
     */
    private static final String PLAYLIST_FOLDER = "Audio276236/" + PLAYLIST_NAME;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Each tick flips the current-time label's visibility using blinkOn; started while paused and
     * stopped by other player states and in onStop.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Polls the service about once a second while it plays, reposting itself through
     * seekBar.postDelayed and stopping as soon as isPlaying is false. A position of -1 shows
     * "0:00" on the time label.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Passed to DefaultNames.getName when building the fallback share text.
     */
    int accentIndex = -1;

    // Save and restore state
    String statusText;
    /**
     * The trackInfo fields hold what dialog 2 shows; showTrackInfo fills them, onPrepareDialog
     * reads them, and they survive recreation through onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose track info is being fetched; saved as a parcelable so a recreated activity can
     * start the fetch again.
     */
    AudioItem pendingTrackItem;
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the list and the service are ready; onCreate
     * clears it.
     */
    private boolean refreshPending;
    private MenuItem refreshMenuItem;
    /**
     * Records a request to expand the refresh action view made before the menu existed;
     * onCreateOptionsMenu expands it once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh menu item is kept; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * The running track-info fetch; cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    /**
     * URI of a live stream whose metadata is not fetched again; see hasNewBadHtml. Saved and
     * restored with the instance state.
     */
    volatile String lastFailedUrl;
    private View trackInfoView;
    private int lastRotation = -1;

    /**
     * Starting value only; applyThemeColors replaces both colors during onCreate.
     */
    private int accentColor = -536870913;
    private int defaultColor = -536870913;

    // Permission handling
    private int pendingPermissionType = -1;
    /**
     * With pendingPermissionType, holds a ringtone request across permission dialogs and the
     * settings screen: the type is 1 ringtone, 2 notification or 3 alarm and doubles as the
     * permission request code, and the action is the playlist position. Both are -1 when nothing
     * is pending.
     */
    private int pendingPermissionAction = -1;

    /**
     * Builds share text for an item: "title (album, artist, year)" with missing parts left out,
     * plus the URI for remote items. For example title T, no album, artist A and year Y give "T
     * (A, Y)". An item without a title falls back to its URI alone.
     */
    private String describeItem(AudioItem item)
    {
        String song = "";

        if (item != null) {
            song = item.title;
            if ((song != null) && (song.length() > 0)) {
                final String albumTitle = item.album;
                final String artistTitle = item.artist;
                final String yearTitle = item.year;
                boolean hasAlbum = (albumTitle != null) && (albumTitle.length() > 0);
                boolean hasArtist = (artistTitle != null) && (artistTitle.length() > 0);
                boolean hasYear = (yearTitle != null) && (yearTitle.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    song += " (";
                    if (hasAlbum) {
                        song += albumTitle;
                        if (hasArtist) {
                            song += ", " + artistTitle;
                        }
                        if (hasYear) {
                            song += ", " + yearTitle;
                        }
                    } else if (hasArtist) {
                        song += artistTitle;
                        if (hasYear) {
                            song += ", " + yearTitle;
                        }
                    } else if (hasYear) {
                        song += yearTitle;
                    }
                    song += ")";
                }
                if (item.isRemote()) {
                    // If there's already text from above, add a space
                    if (song.length() > 0) {
                        song += " ";
                    }
                    song += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    song = item.uri;
                } else {
                    song = "";
                }
            }
        }
        // A non-empty result is wrapped in the listening_to format string. A null or empty item
        // gives an empty string.
        return (song.length() > 0) ? getString(R.string.listening_to, song) : "";
    }

    /**
     * Stores the request, then runs setRingtone at once when WRITE_EXTERNAL_STORAGE is already
     * granted. Otherwise it asks for it, with the type as request code, so
     * onRequestPermissionsResult can pick the ringtone kind and use the stored position.
     */
    private void checkStoragePermissionThenSave(int type, int action)
    {
        pendingPermissionType = type;
        pendingPermissionAction = action;
        // Check if we have permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Explain to the user why we need storage access
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When a rationale is due, the system request is only made after OK; any other
                // button or a cancel clears the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request permission after user clicks "ok"
                                        ActivityCompat.requestPermissions(Audio276236.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionAction = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionType = -1;
                                pendingPermissionAction = -1;
                            }
                        } );
            } else {
                // No explanation needed, request permission
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // Maps the menu type onto RingtoneManager types: 1 ringtone, 2 notification, 3
                // alarm; any other type does nothing but still clears the pending state below.
                case 1: setRingtone(action, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setRingtone(action, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setRingtone(action, RingtoneManager.TYPE_ALARM); break;
                default: break;
            }
            pendingPermissionType = -1;
            pendingPermissionAction = -1;
        }
    }

    /**
     * Asks the manager to load the saved playlist file with the given maximum age; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver. onRestart
     * passes one day, 86,400,000 ms.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        final Intent intent = new Intent("com.mivorio.dev662530.app757573.Audio276236.PlaylistManager.action.LOAD",
                null /*uri*/,
                this,
                Audio276236_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", PLAYLIST_SAVE_FILE);
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Receives a finished track-info result and shows it: the fetch state is cleared at once, then
     * on the handler's thread the progress dialog 3 is removed, the info fields are filled and
     * dialog 2 is shown, which onPrepareDialog populates.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(3);
                    // A null result, or the LoadResult.empty() object itself compared by
                    // reference, means no stream metadata, so only the item's own title is used.
                    if ((result == null) || result == LoadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        // With a song title the dialog title reads item title, a blank line, then
                        // the song title, using the platform line separator.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Stream status block: online or offline, current and unique listeners,
                        // peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = new StringBuilder()
                                .append(result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(newline)
                                .append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(newline)
                                .append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(newline)
                                .append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(newline)
                                .append(getString(R.string.metadata_bitrate, result.bitrate)).toString();
                    }
                    // Artist, album and year are always cleared here, so those sections are hidden
                    // in the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent color; SEQUENTIAL and any
     * other mode reset the drawable and use the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service queue, redraws the
     * indicator, stores the mode and shows an optional toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // Set on current playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // Set on queue in audio service
        Playlist queue = (audioService != null) ? audioService.getPlaylist() : null;
        if (queue != null) {
            queue.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The queue is reshuffled only when there is no local playlist or its order
                // differs from the one just shuffled; a queue that already matches keeps that
                // order, so the list and the player agree.
                if ((playlist == null) || !queue.hasSameOrder(playlist)) {
                    queue.shuffle();
                }
            }
        }
        // Update indicator in UI
        updateShuffleIndicator(shuffleMode);
        // Persist setting
        SharedPreferences preferences  = getSharedPreferences("com.mivorio.dev662530.app757573.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit writes synchronously, so the next loadShuffleMode, as in the next toggle,
                // reads the new mode.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Alert user
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the accent
     * color; OFF and any other mode show the plain icon in the inactive color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the service gets the mode through its own setRepeatMode rather than by
     * changing its queue here; the local playlist is then set directly and the mode stored under
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // Set on audio service
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        // Set on current playlist
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Update indicator in UI
        updateRepeatIndicator(repeatMode);

        // Persist setting
        SharedPreferences preferences  = getSharedPreferences("com.mivorio.dev662530.app757573.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // Alert user
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Handles the transport buttons and the two indicators; clicks on other views are ignored.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the current playlist to the service before starting, so pressing
                    // play moves the player onto this list even if it held another queue; the
                    // track index is the playlist's current one.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev662530.app757573.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // Previous goes through the service only when it plays this playlist. Otherwise
                // only the local cursor moves and the list redraws, and nothing starts playing.
                if (isServiceOnCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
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
            }
            else if (id == R.id.next) {
                // Next follows the same rule as previous, moving the local cursor with
                // AdvanceReason.MANUAL when the service is on another queue.
                if (isServiceOnCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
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
            }
            else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode rather than the playlist field, so it always
                // flips what the preferences hold.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Switch to each mode
                Playlist.RepeatMode currentRepeat = loadRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
                switch (currentRepeat) {
                    case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));  break;
                    case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));  break;
                    case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));  break;
                    default: break;
                }
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the position
     * is valid, that the track is not a live stream and, for the ringtone type, that the device
     * has telephony. The first failure shows a toast; otherwise SetRingtoneService is started with
     * the item, playlist folder and type. For example position 5 in a 3-track playlist fails
     * isValidIndex and shows the could-not-get-item toast.
     */
    private void setRingtone(int position, int type)
    {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
        else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else {
            boolean haveItem = playlist.isValidIndex(position);
            AudioItem item = (haveItem) ? playlist.getItem(position) : null;
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else if (item.source.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            }
            else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
        }
    }

    /**
     * Context entries are added with the playlist position as item id and the action as group, so
     * both are recovered here; an id of -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;

        int position = item.getItemId();
        if (position != -1) {
            int group = item.getGroupId();
            switch (group) {
                case 1: {
                    handled = true;
                    // Ringtone, notification and alarm entries first need WRITE_SETTINGS; without
                    // it the settings screen is opened and onActivityResult continues with the
                    // stored type and position.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSave(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }
                case 2: {
                    handled = true;
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSave(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }
                case 3: {
                    handled = true;
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSave(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }
                case 4: {
                    handled = true;
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem clickedItem = playlist.getItem(position);
                            if (clickedItem == null) {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                            else {
                                // Falls back to the listening_to text with the default name when
                                // the item gives no text.
                                String track = describeItem(clickedItem);
                                if (track.length() == 0) {
                                    track = getString(R.string.listening_to, DefaultNames.getName(this, accentIndex));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, track);
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                case 6: {
                    handled = true;
                    if (playlist != null) {
                        AudioItem details = playlist.getItem(position);
                        if (details != null) {
                            details.source.isLiveStream();
                            // The item is stored and the progress dialog is shown; the fetch
                            // itself is started by onPrepareDialog for dialog 3.
                            pendingTrackItem = details;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    handled = true;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Download with autoplay. A bound cache service is called directly;
                        // otherwise the cache service is started with a DOWNLOAD intent carrying
                        // the URI and AUTOPLAY set.
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev662530.app757573.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev662530.app757573.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: {
                    handled = true;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Same as the entry above but without autoplay.
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev662530.app757573.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev662530.app757573.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    handled = true;
                    // Cancelling a download needs a bound cache service; without one the request
                    // does nothing.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14: {
                    handled = true;
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    handled = true;
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    handled = true;
                    if (audioService != null) {
                        // Pause applies only when the position is the current track of the
                        // service's queue and that queue is this playlist; autoplay is turned off
                        // first.
                        if ((playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17: {
                    handled = true;
                    if (audioService != null) {
                        // Stop applies under the same current-track condition as pause.
                        if ((playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 18: {
                    handled = true;
                    if (audioService != null) {
                        boolean handledCacheProgress = false;
                        if (playlist != null) {
                            // Rewinds a track: for the service's current track the player seeks to
                            // 0 and the cached progress is cleared; for any other track only the
                            // cached progress is cleared, which needs a bound cache service. The
                            // list redraws when progress was cleared.
                            boolean isQueuedTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                            if (isQueuedTrack) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);

                                if (audioCacheService != null) {
                                    String trackUri = playlist.getUri(position);
                                    audioCacheService.setProgress(trackUri, 0);
                                }
                                handledCacheProgress = true;
                            } else {
                                if (audioCacheService != null) {
                                    String trackUri = playlist.getUri(position);
                                    audioCacheService.setProgress(trackUri, 0);
                                    handledCacheProgress = true;
                                }
                            }
                        }
                        if (handledCacheProgress) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    handled = true;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Deletes the cached copy directly through a bound cache service, or
                            // by starting it with a DELETE intent.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev662530.app757573.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * An argument of -1 means the accent is derived as a contrast color to the toolbar theme's
     * primary color; any other value is used as given. The inactive color is then worked out from
     * the toolbar color and the accent, or equals the accent when there is no toolbar theme.
     */
    private void applyThemeColors(int accentColorValue)
    {
        if (accentColorValue == -1) {
            int tbTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (tbTheme != 0) {
                accentColor = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, tbTheme));
            }
        } else {
            accentColor = accentColorValue;
        }

        defaultColor = accentColor;
        int tbTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (tbTheme != 0) {
            int toolbarColor = ThemeUtils.getPrimaryColor(this, tbTheme);
            defaultColor = ThemeUtils.getInactiveColor(toolbarColor, accentColor);
        }

        // Play, pause, prev and next, the title and both time labels use the accent; shuffle and
        // repeat start with the inactive color and are re-tinted by their indicator updates.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView statusTextView = (TextView) findViewById(R.id.track_title);
        if (statusTextView != null) {
            statusTextView.setTextColor(accentColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(accentColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(accentColor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up the controls and list, restores saved state and starts building or loading the
        // playlist; binding to the service waits for onStart.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio276236_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // NO_ID leaves the inflated layout's own root id in place; a failed inflate hides the
            // stub.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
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
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout is expected to contain the recycler; later code uses recyclerView without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        boolean wantGetTrackInfo = false;
        // The keys match those written in onSaveInstanceState; a restored title is shown at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a fetch was in progress or the info dialog was open at save time.
            wantGetTrackInfo = (pendingTrackItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        // Load the current playlist
        boolean playlistInProgress = Audio276236_PlaylistManager.isLoadingOrExpanding(this);
        // When the manager is already loading or expanding, no new request is made; the restored
        // flags decide the refresh item, and an expansion in progress reopens its action view.
        if (!playlistInProgress) {
            // Expandable playlists are loaded through the manager service; others are built
            // synchronously from the files, titles, descriptions and types arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio276236_track_types, R.array.Audio276236_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 0;
                // maxAge is 0 while track info is shown or wanted, and 86,400,000 ms, one day,
                // otherwise.
                if (showingTrackInfo || wantGetTrackInfo) {
                    maxAge = 0;
                } else {
                    maxAge = 24 * 60 * 60 * 1000; // 1 day
                }
                startPlaylistLoad(maxAge);
            }
            else {
                // Build the playlist directly from the array resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_FOLDER;
                expander = expander.addTracks(this, R.array.Audio276236_track_files, R.array.Audio276236_track_titles, R.array.Audio276236_track_descriptions, R.array.Audio276236_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                // The activity's class name is recorded as the playlist owner, for both this build
                // and expandPlaylist.
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Only on a fresh start; after recreation these flags were already restored from
                // the bundle.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio276236_track_types, R.array.Audio276236_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio276236_PlaylistManager.isExpanding(this)) {
                // Show the refresh progress while expanding
                expandRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.showAd(this, adLayout);

        // The display rotation at creation is kept in lastRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: the activity calls this once per id and then onPrepareDialog on every show,
     * until removeDialog drops it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position. OK or cancel clears showingTrackInfo, so the
                // dialog is not reopened after recreation.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: {
                // Indeterminate progress for dialog 3. Cancelling it stops the fetch and removes
                // the dialog so the next show creates a fresh one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Each of the artist, album, year, stream and description sections shows its heading, rule
        // and text only when its text is non-empty, and is GONE otherwise; the title falls back to
        // track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position once laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Preparing dialog 3 starts the fetch, so it also starts again when a recreated
            // activity shows the dialog for a restored pendingTrackItem.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.source.isLiveStream()) {
                    // A live stream whose URI equals `lastFailedUrl` is not fetched again. It gets
                    // an empty result right away.
                    if (hasNewBadHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        // Live-stream metadata is fetched by URI, with the result delivered
                        // through Audio276236MetadataListener.
                        TrackInfoFetchTask task = new TrackInfoFetchTask(new Audio276236MetadataListener(this, trackItem));
                        trackInfoTask = task;
                        task.execute(trackItem.uri);
                    } else {
                        showTrackInfo(trackItem, LoadResult.empty());
                    }
                } else {
                    pendingTrackItem = trackItem;
                    TrackInfoListener listener = new Audio276236TrackInfoListener(this, trackItem);
                    // Local tracks are read as a packaged asset through a file descriptor or as a
                    // local URI; both report through the same track-info listener.
                    if (trackItem.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String fileName = trackItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // The playlist folder prefixes the asset name: folder "music" with
                            // "a.mp3" gives "music/a.mp3", and a null or empty folder leaves
                            // "a.mp3".
                            String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                            task.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(trackItem, LoadResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(trackItem.uri);
                    }
                }
            } else if (handler != null) {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed on a later handler turn.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // Stops any running fetch and drops the service reference; unbinding already happened in
        // onStop.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets
     * progressWhenReady so onCreateOptionsMenu expands it later.
     */
    private void expandRefreshAction()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Always clears progressWhenReady, so a collapse before the menu exists also cancels a pending
     * expand.
     */
    private void collapseRefreshAction()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * The share item is pinned or removed according to shareMenuVisible. The refresh item is kept
     * only when needRefreshAction is set; otherwise refreshMenuItem is nulled so expand and
     * collapse only change the flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                expandRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored preferences each time
     * the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Shuffle mode
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int id = R.id.shuffle_mode_off;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem item = shuffleSubMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Repeat mode
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: id = R.id.repeat_mode_off;  break;
                    case ONE_TRACK: id = R.id.repeat_mode_single;  break;
                    case ALL_TRACKS: id = R.id.repeat_mode_all;  break;
                    default: id = R.id.repeat_mode_off;  break;
                }
                MenuItem item = repeatSubMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        int itemId = item.getItemId();
        switch (itemId)
        {
            case R.id.refresh:
            {
                // The scroll position is saved first, so the list returns to it once refreshList
                // runs for the expanded playlist.
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track:
            {
                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                // The shuffle entries leave handled false, so the superclass also sees the
                // selection.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_single:
            {
                // The repeat entries act only while a playlist exists; otherwise the superclass
                // gets the selection.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop:
            {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.share:
            {
                String track = "";
                // Share text prefers the service's now-playing text, unless it is empty or the
                // no_track string, and adds the URI for remote items. Without a loaded service
                // track it describes the playlist's current item; empty text falls back to
                // listening_to with the default name.
                if ((audioService != null) && audioService.hasTrack()) {
                    track = audioService.getNowPlayingText();
                    if ((track != null) && (track.length() > 0) && !track.equals(getString(R.string.no_track))) {
                        track = getString(R.string.listening_to, track);
                    } else {
                        track = "";
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (track.length() > 0) {
                            track += " ";
                        }
                        track += currentItem.uri;
                    }
                } else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        track = describeItem(playlist.getCurrentItem());
                    }
                }
                if (track.length() == 0) {
                    track = getString(R.string.listening_to, DefaultNames.getName(this, accentIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, track);
                startActivity(sendIntent);
                handled = true;
                break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio276236_activity_title);
    }

    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The scroll position is read from the open info dialog only while it is showing;
        // otherwise the key is left out and onCreate restores 0.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause()
    {
        // Stores the list position and playback details each time the activity leaves the
        // foreground, and clears retainingInstance.
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    /**
     * Saves the first fully visible row, read back by refreshList, plus the playlist's playback
     * state name and current index, in this activity's own preferences. When no row is fully
     * visible the layout manager gives -1, which is stored as 0.
     */
    private void savePreferences()
    {
        if (layoutManager != null) {
            int scrollToIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollToIndex == -1) {
                scrollToIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollToIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Set true when a non-configuration instance is being retained and reset in onPause.
     */
    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onRestart()
    {
        // Only expandable playlists resync on restart: an EXPANDED status starts a new expansion,
        // a SAVED status loads the file with a one-day maximum age, and other statuses do nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio276236_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000 /*ms*/);
            }
        }
    }

    /**
     * Places a playlist built without tracks, but with the id, modes and owner, in the manager's
     * static slot, then asks the manager to fill it from the four array resources and save it to
     * PLAYLIST_SAVE_FILE. The action view stays expanded until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        // Start the PlaylistManager service and tell it to expand the playlist
        Intent intent = new Intent("com.mivorio.dev662530.app757573.Audio276236.PlaylistManager.action.EXPAND",
                null /*uri*/,
                getApplicationContext(),
                Audio276236_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_FOLDER;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio276236_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILES_RES_ID", R.array.Audio276236_track_files);
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio276236_track_titles);
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio276236_track_descriptions);
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio276236_track_types);
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", PLAYLIST_SAVE_FILE);
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        expandRefreshAction();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is read from the stored default play mode on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the player service if necessary
        if (!serviceBound && !bindRequested) {
            // Binds with a START intent and BIND_AUTO_CREATE, so the service is created if needed;
            // the flags stop a second bind until onStop.
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev662530.app757573.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Listen for messages from the audio service
        if (audioServiceReceiver == null) {
            // Each receiver is registered only when its field is null, and onStop nulls the fields
            // after unregistering, so none is registered twice.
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
        // Listen for messages from the set ringtone service
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev662530.app757573.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerAppReceiver(setRingtoneReceiver, filter);
            }
        }
        // Listen for messages from the playlist manager service
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app757573.Audio276236.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev662530.app757573.Audio276236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev662530.app757573.Audio276236.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev662530.app757573.Audio276236.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev662530.app757573.Audio276236.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerAppReceiver(playlistManagerReceiver, filter);
            }
        }
        // Brings the seek bar up to date with whatever service reference is already held.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save playlist unless the playlist manager is busy saving or expanding it
        if (playlistExpandable && !Audio276236_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is saving or expanding, which keeps this save from
            // overlapping that work.
            savePlaylist();
        }

        // cancel(true) makes the cache pass stop between tracks and skip its redraw.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        if (serviceBound || bindRequested) {
            // A bind that was requested but not yet connected is also released.
            unbindService(playerConnection);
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
        // The time label is left visible, so a restart never begins with it hidden mid-blink.
        if (blinker != null) {
            blinker.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        // titleView and seekBar are looked up again on the next use, and a null titleView lets
        // updateSeekBar rewrite the title from the service.
        titleView = null;
        seekBar = null;
        // Closes any expanded refresh action view and clears progressWhenReady.
        collapseRefreshAction();  // Just in case we were expanding
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Uses the shared static checker with the "material" argument.
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarBgColor, int accentColorValue)
    {
        // A toolbar color of -1 leaves the controls background unchanged; the accent value is
        // passed on, where -1 means derive it from the theme.
        if (toolbarBgColor != -1) {
            toolbarColor = toolbarBgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColorValue);
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException, so callers pass only those constants.
     */
    private String getRingtoneTypeName(int type)
    {
        String ringtoneTypeName = "";
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return ringtoneTypeName;
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, which a row can report when it has no position, are ignored.
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Every entry uses the position as item id so onContextItemSelected can recover the track.
        // Invalid positions get no entries; the ringtone entry also needs telephony.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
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

    private void updatePlayPauseButtons(boolean wantPause)
    {
        // The pause button shows only when pause is wanted and the service is on this playlist;
        // otherwise the play button shows, so exactly one of the two is visible.
        boolean showPause = wantPause && isServiceOnCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * Hands a loaded playlist to the service while keeping its place. With no service queue, the
     * playlist goes straight to the service.
     */
    private void updateServiceQueue(Playlist loadedPlaylist)
    {
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist serviceQueue = audioService.getPlaylist();
            if (serviceQueue != null) {
                Playlist.reset();
                // When the service queue's content differs from the activity's playlist, which at
                // both call sites is already the loaded one, the current track is looked up anew.
                // A queue that is not the same playlist at all stays with the service, and nothing
                // is handed over.
                if (!serviceQueue.contentEquals(playlist)) {
                    if (!serviceQueue.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // The queue index is trusted only when it still points at the service's
                    // current item; otherwise the item is looked up in the loaded playlist, first
                    // as an item and then by URI. For example, a queue at index -1 while playing
                    // an item found at 7 in the loaded playlist makes 7 its current index.
                    int queueTrackIndex = serviceQueue.getCurrentIndex();
                    if ((queueTrackIndex == -1)
                            || !AudioItem.isSameTrack(serviceQueue.getItem(queueTrackIndex), audioService.getCurrentItem())) {
                        AudioItem queueTrackItem = audioService.getCurrentItem();
                        if (queueTrackItem != null) {
                            queueTrackIndex = loadedPlaylist.indexOf(queueTrackItem);
                            if (queueTrackIndex == -1) {
                                queueTrackIndex = loadedPlaylist.indexOfUri(queueTrackItem.uri);  // Fall back to matching by URI
                            }
                        } else {
                            queueTrackIndex = -1;
                        }
                    }
                    // A lookup that found nothing leaves the loaded playlist's own index
                    // unchanged.
                    if (loadedPlaylist.isValidIndex(queueTrackIndex)) {
                        loadedPlaylist.setCurrentIndex(queueTrackIndex);
                    }
                }
                // Preserve playback state
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service then adopts the loaded playlist object and restarts from position 0.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        // Before API 23 there is no separate grant, so writing settings counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check if we have write settings permission
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the request, then asks for confirmation; OK opens the system manage-write-settings
     * screen for this package and onActivityResult continues, while any other choice or a cancel
     * clears the request.
     */
    private void requestWriteSettingsPermission(int type, final int action)
    {
        pendingPermissionType = type;
        pendingPermissionAction = action;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev662530.app757573"));
                                startActivityForResult(intent, REQUEST_CODE_WANT_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionAction = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionAction = -1;
                    }
                } );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        boolean handled = false;
        switch (requestCode) {
            case REQUEST_CODE_WANT_WRITE_SETTINGS: {
                // After the settings screen, a request still pending continues to the storage
                // check once the grant is there; without the grant it is dropped. handled stays
                // false, so the superclass is called for every result.
                if (canWriteSettings()) {
                    if ((pendingPermissionType != -1) && (pendingPermissionAction != -1)) {
                        checkStoragePermissionThenSave(pendingPermissionType, pendingPermissionAction);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionAction = -1;
                }
                break;
            }
        }
        if (!handled) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionAction, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionAction, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionAction, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after every permission result, granted or not, and for
        // any request code.
        pendingPermissionType = -1;
        pendingPermissionAction = -1;
    }

    /**
     * seekBar is looked up again on each call because onStop clears it. The bar is enabled only
     * while the service plays this playlist; then the maximum is the duration, position and times
     * are refreshed, and the one-second updater starts if playing.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isServiceOnCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // A null titleView, as after onStop or playTrack, means the title is rewritten
                    // from the service's now-playing text.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00" as the total time.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A user drag moves the player only while it is still on this playlist, but the
                // time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isServiceOnCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // audioService is non-null here, since this branch requires it.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void setTrackTitle(String text)
    {
        // statusText is stored even when the view is missing, so the saved state and the no_track
        // checks always see the latest title.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE request is sent, since
     * the intent itself carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev662530.app757573.Audio276236.PlaylistManager.action.SAVE",
                null /*uri*/,
                this,
                Audio276236_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", PLAYLIST_SAVE_FILE);
        Audio276236_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean isServiceOnCurrentPlaylist()
    {
        // True only when a service reference exists, a playlist exists and that playlist is the
        // same as the service's queue.
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences  = getSharedPreferences("com.mivorio.dev662530.app757573.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            // A missing key gives SEQUENTIAL. valueOf never returns null, so the fallbacks below
            // run only when getSharedPreferences returns null; a stored name that is not a
            // ShuffleMode constant makes valueOf throw.
            String playlistModeString = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(playlistModeString);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences  = getSharedPreferences("com.mivorio.dev662530.app757573.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            // A missing key gives OFF; as with shuffle, the fallbacks run only without a
            // preferences object.
            String repeatModeString = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * True for any non-null URI other than `lastFailedUrl`.
     */
    private boolean hasNewBadHtml(String uri)
    {
        return (uri != null) && !uri.equals(lastFailedUrl);
    }

    private boolean hasTelephony()
    {
        // A missing telephony manager counts as having telephony; only a phone type of NONE means
        // the device cannot take a ringtone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by the which argument; a cancel is
        // reported separately.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0)) {
            // One Toast is reused, so a quick toggle changes the message of the same toast instead
            // of creating another one.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    private void refreshList()
    {
        if (recyclerView != null) {
            // The adapter is created once, with this activity as context, click and context-menu
            // listener; later calls only swap in the current playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio276236));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // Scrolls back to the row stored as listIndex by savePreferences, or row 0 when
                // none was stored.
                int scrollToIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(scrollToIndex);
                }
            }
            // A pending refresh plays the first track only when the service is stopped, or paused
            // on a different queue; the flag is cleared either way once the service is there.
            if (refreshPending && (playlist != null) && (audioService != null)) {
                boolean sameQueue = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameQueue)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    private void playTrack(int index)
    {
        if (playlist != null) {
            // The local index moves even when nothing is played, as when the adapter has no item
            // at that index or no service is held.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        // The service takes this playlist and receives a play intent with the track index.
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev662530.app757573.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing titleView makes the next updateSeekBar rewrite the title from the service.
            titleView = null;
            // If the connection is gone, the play intent is also used to bind again;
            // onServiceConnected then brings the controls up to date.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private int toolbarColor;

    /**
     * Set by cacheConnection on connect and read by the context-menu cache actions and
     * CacheStatusTask, which fall back to intents or skip work while it is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * This field and the two receiver fields below are non-null only between registration in
     * onStart and unregistration in onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheStatusTask cacheStatusTask;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheSession;

    /**
     * Overwritten in every onStart from the stored default play mode.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on first use by showToast and reused after that.
     */
    private Toast toast = null;

    /**
     * Set on connect and kept after a disconnect; cleared in onDestroy.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

}
