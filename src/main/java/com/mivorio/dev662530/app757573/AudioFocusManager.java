package com.mivorio.dev662530.app757573;

import android.content.Context;
import android.media.AudioManager;

/**
 * Holds audio focus for AudioService and pauses it when another app takes focus.
 */
public class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {

    private final AudioService service;
    private final AudioManager audioManager;

    AudioFocusManager(AudioService service) {
        this.service = service;
        this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    public boolean requestAudioFocus(int streamType) {
        return (audioManager != null) && (audioManager.requestAudioFocus(this, streamType,
                AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    }

    public void abandonAudioFocus() {
        if (audioManager != null) {
            audioManager.abandonAudioFocus(this);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange < 0) {
            // Any loss: focus is no longer held, and playback pauses.
            service.playbackMode = AudioService.PlaybackMode.Unfocused;
            service.pauseIfPlaying();
        }
    }
}
