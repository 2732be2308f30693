/*
 * An AudioService variant for short sound clips, driven by action intents. onStartCommand maps
 * each action string to a playback call inherited from AudioService, and the get*Action methods
 * return the strings for play, pause, stop, skip and rewind. Pressing play while a clip is already
 * playing seeks it back to the start before playback proceeds, so the sound restarts. The progress
 * and state callbacks are empty, so nothing extra happens when they fire.
 */
package com.mivorio.dev662530.app757573;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    @Override
    final void handlePlay(Intent intent) {
        // The seek happens only when the controller reports SEEK_TO support. Otherwise
        // super.handlePlay runs without rewinding.
        if (playerState == PlaybackState.Playing) {
            if (playerControls != null && playerControls.supports(PlaybackController.PlayCapability.SEEK_TO)) {
                playerControls.seekTo(0);
            }
        }

        super.handlePlay(intent);
    }

    @Override
    protected final void onQueueChanged() {

    }

    @Override
    protected final void onTrackChanged(String currentSong) {

    }

    @Override
    protected final void onTrackProgress(String currentSong, long msInSong) {

    }

    @Override
    protected final void onPlaybackPaused() {
    }


    @Override
    protected final void onPlaybackStopped() {

    }

    @Override
    protected final void onPlayComplete() {

    }

    @Override
    final int getServiceType() {
        return(1);
    }

    @Override
    final int getServiceMode() {
        // START_NOT_STICKY means that after the system kills the process, the service is not
        // restarted unless new start intents are pending.
        return(Service.START_NOT_STICKY);
    }

    @Override
    public final String getPlayAction() {
        return("com.mivorio.dev662530.app757573.soundboard.action.PLAY");
    }

    @Override
    public final String getPauseAction() {
        return("com.mivorio.dev662530.app757573.soundboard.action.PAUSE");
    }

    @Override
    public final String getStopAction() {
        return("com.mivorio.dev662530.app757573.soundboard.action.STOP");
    }

    @Override
    public final String getNextAction() {
        return("com.mivorio.dev662530.app757573.soundboard.action.SKIP");
    }

    @Override
    public final String getPreviousAction() {
        return("com.mivorio.dev662530.app757573.soundboard.action.REWIND");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Decide what to do based on the original Intent
        if (intent != null) {
            // A null intent does nothing, an action that matches none of the strings below is
            // ignored, and START_NOT_STICKY is returned in every case. The URL, PAUSE_IF_PLAYING
            // and PLAY_IF_PAUSED actions are handled only here and have no getter method.
            final String action = intent.getAction();

            if ("com.mivorio.dev662530.app757573.soundboard.action.PLAY".equals(action)) {
                handlePlay(intent);
            } else if ("com.mivorio.dev662530.app757573.soundboard.action.PAUSE".equals(action)) {
                pausePlayback(true);
            } else if ("com.mivorio.dev662530.app757573.soundboard.action.SKIP".equals(action)) {
                skipTrack();
            } else if ("com.mivorio.dev662530.app757573.soundboard.action.STOP".equals(action)) {
                stopPlayback();
            } else if ("com.mivorio.dev662530.app757573.soundboard.action.REWIND".equals(action)) {
                rewindTrack();
            } else if ("com.mivorio.dev662530.app757573.soundboard.action.URL".equals(action)) {
                handleUrl(intent);
            } else if ("com.mivorio.dev662530.app757573.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev662530.app757573.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    final void checkPausedState() {
        // Request audio focus again if it is not currently held
        if (playbackMode != PlaybackMode.Focused) {
            // A failed request leaves playbackMode unchanged, so a later call will try again.
            if (focusManager != null && focusManager.requestAudioFocus(AudioManager.STREAM_MUSIC)) {
                playbackMode = PlaybackMode.Focused;
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The state becomes Playing before the notification text and refreshPlayback run, unless
        // a pause came while the track was preparing.
        if (playerState != PlaybackState.Paused) {
            setPlayerState(PlaybackState.Playing);
        }
        // The notification is updated even when the state stays Paused, and it still carries the
        // playing label.
        updateNotification(getCurrentTrackName() + " (" + getString(R.string.audio_notification_playing) + ")");
        refreshPlayback();
    }

}
