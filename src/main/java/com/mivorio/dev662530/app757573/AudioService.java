/*
 * Plays playlist tracks, or a single URL, with one MediaPlayer at a time and reports state, title,
 * position and errors as broadcasts named PREFIX + "broadcast." plus a name. A track goes from
 * playTrack or handleUrl to startPlayer's prepareAsync, then to onPrepared and refreshPlayback,
 * which builds the PlaybackController and starts or pauses the player to match playerState. Within
 * this class playerState changes only through setPlayerState, so each change is broadcast and the
 * pause and stop hooks run. Completion, skip and rewind let the Playlist choose the next index,
 * and an invalid index stops playback. Audio focus is requested before a track starts or resumes
 * and abandoned on pause (when asked) and on stop.
 */
package com.mivorio.dev662530.app757573;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the tracks of a Playlist with MediaPlayer. Activities bind with the START action and drive
 * it with the actions its getters name; it reports through the broadcasts below.
 * SoundboardService overrides the hooks.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    public enum PlaybackMode {
        Unfocused, Focused
    }

    private static final String PREFIX = "com.mivorio.dev662530.app757573.";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * refreshPlayback reads it to start (Playing) or pause (Paused) the player, and handlePlay
     * treats any item as not loaded while it is Stopped.
     */
    PlaybackState playerState = PlaybackState.Stopped;
    /**
     * Set to Focused only when requestAudioFocus grants focus, and back to Unfocused when focus is
     * abandoned.
     */
    PlaybackMode playbackMode = PlaybackMode.Unfocused;
    /**
     * Non-null from the first refreshPlayback after a prepare until the next releasePlayer, which
     * is what hasTrack tests.
     */
    PlaybackController playerControls;
    AudioFocusManager focusManager;

    /**
     * Position in ms the next prepared track starts from; callers reset it to 0.
     */
    public int startPosition;

    /**
     * Read only by setPlaylist, so it affects queue changes and not completion or skipping.
     */
    private boolean autoPlay;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer mediaPlayer;
    private String nowPlayingText = "";
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself each second while Playing, broadcasting the position and calling
     * onTrackProgress; any other state ends the chain on its next run.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (playerState == PlaybackState.Playing) {
                int position = getPosition();
                sendPosition(position);
                onTrackProgress(getCurrentTrackName(), position);
                handler.postDelayed(this, 1000L);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        focusManager = new AudioFocusManager(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restarted service may get a null intent, and a null action matches none of the
        // branches.
        final String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            handlePlay(intent);
        } else if (getPauseAction().equals(action)) {
            pausePlayback(true);
        } else if (getStopAction().equals(action)) {
            stopPlayback();
        } else if (getNextAction().equals(action)) {
            skipTrack();
        } else if (getPreviousAction().equals(action)) {
            rewindTrack();
        }
        return getServiceMode();
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(progressUpdater);
        releasePlayer();
        if (focusManager != null) {
            focusManager.abandonAudioFocus();
        }
        super.onDestroy();
    }

    // Actions, kind and start mode; SoundboardService overrides them.

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    /**
     * Sent as PLAYER_TYPE with each state change.
     */
    int getServiceType() {
        return 0;
    }

    int getServiceMode() {
        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent.
        return Service.START_STICKY;
    }

    // Hooks for subclasses.

    protected void onQueueChanged() {
    }

    protected void onTrackChanged(String currentSong) {
    }

    protected void onTrackProgress(String currentSong, long msInSong) {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlayComplete() {
    }

    // Queue and modes.

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        onQueueChanged();
        // With autoPlay on, a playlist whose current index is valid starts that track at once; a
        // null playlist or invalid index only fires onQueueChanged.
        if (autoPlay && (playlist != null) && playlist.isValidIndex(playlist.getCurrentIndex())) {
            playTrack(playlist.getCurrentIndex());
        }
    }

    /**
     * Whether the next queue change starts playing the queue's current track.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist, shuffle reads as SEQUENTIAL and repeat falls back to the copy kept
        // in this service.
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : repeatMode;
    }

    /**
     * Stored both here and in the current playlist, so getRepeatMode still answers while no
     * playlist is set.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    // State.

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return playerState;
    }

    public boolean isPlaying() {
        return playerState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return (currentItem != null) && currentItem.source.isLiveStream();
    }

    /**
     * True while a prepared track is loaded, so position and duration mean something.
     */
    public boolean hasTrack() {
        return (playerControls != null);
    }

    public int getDuration() {
        return hasTrack() ? mediaPlayer.getDuration() : 0;
    }

    /**
     * Position in ms; 0 before a loaded track is prepared or after a stop, -1 with no track at all.
     */
    public int getPosition() {
        if (hasTrack()) {
            return mediaPlayer.getCurrentPosition();
        }
        return (currentItem != null) ? 0 : -1;
    }

    public void seekTo(int millis) {
        // Without a prepared track there is no controller and the seek is dropped; startPosition
        // carries a position into the next prepare instead.
        if ((playerControls != null) && playerControls.supports(PlaybackController.PlayCapability.SEEK_TO)) {
            playerControls.seekTo(millis);
            // Receivers get the target position at once rather than at the next one-second update.
            sendPosition(millis);
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    String getCurrentTrackName() {
        if (currentItem == null) {
            // Outside the queue (handleUrl) the name is the URL kept in nowPlayingText.
            return nowPlayingText;
        }
        // A null or empty title falls back to the uri: title "" with uri "a.mp3" gives "a.mp3".
        return ((currentItem.title != null) && (currentItem.title.length() > 0)) ? currentItem.title : currentItem.uri;
    }

    void setPlayerState(PlaybackState state) {
        // Set before broadcasting so a receiver that asks the service sees the new state;
        // CURRENT_ITEM is null for a URL played by handleUrl.
        playerState = state;
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", state.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", getServiceType());
        intent.putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem);
        sendBroadcast(intent);
        // The hooks run after the broadcast; Preparing and Playing have no hook.
        if (state == PlaybackState.Paused) {
            onPlaybackPaused();
        } else if (state == PlaybackState.Stopped) {
            onPlaybackStopped();
        }
    }

    // Playback.

    void handlePlay(Intent intent) {
        if (playlist == null) {
            return;
        }
        // Without TRACK_INDEX the playlist's current index is played; an out-of-range index is
        // ignored.
        int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", playlist.getCurrentIndex());
        if (!playlist.isValidIndex(index)) {
            return;
        }
        // The very item object: two tracks of a playlist may share a uri.
        boolean loaded = (currentItem == playlist.getItem(index))
                && (playerState != PlaybackState.Stopped);
        // Any other item, or any item while Stopped, starts from scratch; the same item while
        // Preparing or Playing needs nothing.
        if (!loaded) {
            playTrack(index);
        } else if (playerState == PlaybackState.Paused) {
            // Focus is asked for again, since a pause through the PAUSE action gave it up.
            checkPausedState();
            // hasTrack is false when the pause came during preparing: the state goes back to
            // Preparing, and onPrepared will then set Playing and start the player.
            if (hasTrack()) {
                setPlayerState(PlaybackState.Playing);
                refreshPlayback();
            } else {
                setPlayerState(PlaybackState.Preparing);
            }
        }
    }

    /**
     * Requests audio focus before playback resumes.
     */
    void checkPausedState() {
        // When focus is refused, playbackMode keeps its value and callers go on to play anyway.
        if ((focusManager != null) && focusManager.requestAudioFocus(AudioManager.STREAM_MUSIC)) {
            playbackMode = PlaybackMode.Focused;
        }
    }

    /**
     * Loads the playlist's track at index and prepares it; onPrepared starts it.
     */
    private void playTrack(int index) {
        // The old player and controller go first, so hasTrack stays false until the new track is
        // prepared.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // Must follow the currentItem assignment, since getCurrentTrackName reads that item's
        // title or uri.
        nowPlayingText = getCurrentTrackName();
        checkPausedState();
        // Preparing is broadcast before the text and track broadcasts and onTrackChanged; the
        // player itself is created last.
        setPlayerState(PlaybackState.Preparing);
        sendBroadcast(newBroadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));
        sendBroadcast(newBroadcast("TRACK_CHANGED"));
        onTrackChanged(nowPlayingText);
        // An asset track's uri names a file in the playlist's asset folder, when it has one.
        String folder = playlist.folder;
        // For example, folder "sounds" and uri "a.mp3" open the asset "sounds/a.mp3"; without a
        // folder, and for every non-asset item, the uri is used as it stands.
        boolean inFolder = currentItem.isAsset() && (folder != null) && (folder.length() > 0);
        startPlayer(inFolder ? (folder + "/" + currentItem.uri) : currentItem.uri, currentItem.isAsset());
    }

    /**
     * Prepares a new player on an asset (through its file descriptor) or a URI.
     */
    private void startPlayer(String uri, boolean asset) {
        // A fresh player for each track; callers release the previous one first through
        // releasePlayer.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            if (asset) {
                // An asset is played through its descriptor's offset and length, because openFd
                // gives a range inside a larger file.
                AssetFileDescriptor fd = getAssets().openFd(uri);
                try {
                    mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // Closed once setDataSource has taken it, whether or not that succeeded.
                    fd.close();
                }
            } else {
                mediaPlayer.setDataSource(uri);
            }
            // Returns at once; onPrepared or onError follows through the listeners set above.
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A bad path, a missing asset or an illegal player state ends in a stop and an ERROR
            // broadcast, whose message may be null.
            fail(e.getMessage());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // A pause that came during preparing is kept: the notification still appears, and
        // refreshPlayback leaves the player unstarted.
        if (playerState != PlaybackState.Paused) {
            setPlayerState(PlaybackState.Playing);
        }
        // The service enters the foreground only here, once a track is prepared.
        updateNotification(getCurrentTrackName());
        refreshPlayback();
    }

    /**
     * Makes the prepared player follow playerState and restarts the position updates.
     */
    void refreshPlayback() {
        if (mediaPlayer == null) {
            return;
        }
        if (playerControls == null) {
            // Made once per prepared player; a pending startPosition is applied then and cleared,
            // so 30000 seeks to 30 s before the first start and then reads 0.
            playerControls = new PlaybackController(mediaPlayer, !isStreaming());
            if (startPosition > 0) {
                seekTo(startPosition);
                startPosition = 0;
            }
        }
        // Removed before posting, so a refresh never leaves two update chains running.
        handler.removeCallbacks(progressUpdater);
        if (playerState == PlaybackState.Playing) {
            mediaPlayer.start();
            handler.post(progressUpdater);
        } else if ((playerState == PlaybackState.Paused) && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The hook runs before the next track is chosen, and also when playback then stops.
        onPlayComplete();
        if ((playlist == null) || (currentItem == null)) {
            stopPlayback();
            return;
        }
        // The playlist's own rules (repeat and shuffle) pick the track after this one.
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        // An index that advance leaves invalid ends playback with a stop.
        if (playlist.isValidIndex(playlist.getCurrentIndex())) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion.
        fail(getString(R.string.audio_playback_error, getCurrentTrackName(), what, extra));
        return true;
    }

    private void fail(String message) {
        // Stopped first: receivers blank the title on Stopped, then show the message.
        stopPlayback();
        Intent intent = newBroadcast("ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    void pausePlayback(boolean abandonFocus) {
        // While preparing only the state changes; onPrepared then leaves the player unstarted.
        if (playerState == PlaybackState.Preparing) {
            setPlayerState(PlaybackState.Paused);
        } else if (playerState == PlaybackState.Playing) {
            setPlayerState(PlaybackState.Paused);
            // refreshPlayback, now seeing Paused, pauses the player and the update chain ends, so
            // the final position is sent once here.
            refreshPlayback();
            sendPosition(getPosition());
        }
        // pauseIfPlaying passes false and keeps focus; the PAUSE action passes true.
        if (abandonFocus && (focusManager != null)) {
            focusManager.abandonAudioFocus();
            playbackMode = PlaybackMode.Unfocused;
        }
    }

    void pauseIfPlaying() {
        pausePlayback(false);
    }

    /**
     * Only a paused service resumes; in any other state the intent is ignored.
     */
    void playIfPaused(Intent intent) {
        if (playerState == PlaybackState.Paused) {
            handlePlay(intent);
        }
    }

    void stopPlayback() {
        // Updates stop and the player is released before Stopped is broadcast, so receivers see no
        // track and then position 0.
        handler.removeCallbacks(progressUpdater);
        releasePlayer();
        startPosition = 0;
        // true also removes the ongoing notification.
        stopForeground(true);
        if (focusManager != null) {
            focusManager.abandonAudioFocus();
        }
        playbackMode = PlaybackMode.Unfocused;
        setPlayerState(PlaybackState.Stopped);
        sendPosition(0);
    }

    void skipTrack() {
        // A missing or empty playlist ignores NEXT; otherwise the playlist picks the index and
        // playOrStop plays it or stops.
        if ((playlist != null) && (playlist.size() > 0)) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            playOrStop();
        }
    }

    void rewindTrack() {
        if ((playlist != null) && (playlist.size() > 0)) {
            playlist.previous();
            playOrStop();
        }
    }

    private void playOrStop() {
        if (playlist.isValidIndex(playlist.getCurrentIndex())) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stopPlayback();
        }
    }

    /**
     * Plays the URI in the intent's data outside the queue.
     */
    void handleUrl(Intent intent) {
        // A missing data URI does nothing; the playlist stays as it is.
        String url = intent.getDataString();
        if (url == null) {
            return;
        }
        releasePlayer();
        // With no item, getCurrentTrackName returns the URL and getPosition gives -1 until the
        // player is prepared.
        currentItem = null;
        nowPlayingText = url;
        checkPausedState();
        setPlayerState(PlaybackState.Preparing);
        sendBroadcast(newBroadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", url));
        startPlayer(url, false);
    }

    /**
     * Shows text in the ongoing playback notification, keeping the service in the foreground.
     */
    void updateNotification(String text) {
        // Notification channels exist only from API 26, and each call creates the channel again
        // under the same id.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // The same NOTIFICATION_ID each time replaces the shown notification instead of adding
        // one.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .build());
    }

    private void releasePlayer() {
        // The controller is cleared with the player so hasTrack turns false together with it.
        playerControls = null;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            // Nulled so a second release does nothing and refreshPlayback returns early.
            mediaPlayer = null;
        }
    }

    private void sendPosition(int position) {
        Intent intent = newBroadcast("POSITION_CHANGED");
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
        sendBroadcast(intent);
    }

    private Intent newBroadcast(String name) {
        // For example "ERROR" becomes PREFIX + "broadcast.ERROR", with the default category added.
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
