/*
 * Tests AudioService and SoundboardService playback against a three-track playlist. Two tracks use
 * the bundled tone asset and one uses a URL. ShadowMediaPlayer gives every source a 10000 ms
 * duration, so preparation and track completion happen as the main looper is idled or advanced. A
 * receiver on the application records every player broadcast, and the order of STATE_CHANGED
 * values is asserted. Actions go through the controller's startCommand followed by an idle, so
 * each test sees the states one command produced.
 */
package com.mivorio.dev662530.app757573;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Package prefix for actions and extras; broadcasts are P + "broadcast." + name and extras are
     * P + "extra." + name.
     */
    static final String P = "com.mivorio.dev662530.app757573.";
    /**
     * Duration in ms the media provider gives every source; finishTrack advances past it.
     */
    static final int DURATION = 10000;

    /**
     * The STATE extra of each STATE_CHANGED broadcast, in the order received.
     */
    final List<String> states = new ArrayList<>();
    final List<Intent> broadcasts = new ArrayList<>();
    Context context;
    ServiceController<? extends AudioService> controller;
    AudioService service;
    Playlist playlist;

    @Before
    public void setUp() {
        // The host's part: Robolectric decodes nothing, so every source gets a duration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        context = RuntimeEnvironment.getApplication();
        // Listens for the five broadcast actions the tests read.
        IntentFilter filter = new IntentFilter();
        for (String name : Arrays.asList("STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
                "TRACK_CHANGED", "ERROR")) {
            filter.addAction(P + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered once per test on the application context; it survives the rebinding done in
        // soundboardActions.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
                if ((P + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                    states.add(intent.getStringExtra(P + "extra.STATE"));
                }
            }
        }, filter);
        // Every test starts with an AudioService already holding the three-track playlist.
        bind(AudioService.class);
    }

    /** Creates and binds the service as the activities do, and gives it a three-track queue. */
    void bind(Class<? extends AudioService> type) {
        // START action with PLAYER_TYPE 0, the bind intent passed to both buildService and onBind.
        Intent bind = new Intent(P + "audio.action.START", null, context, type);
        bind.putExtra(P + "extra.PLAYER_TYPE", 0);
        controller = Robolectric.buildService(type, bind).create();
        // The binder from onBind is a ServiceBinder; its serviceReference gives the service
        // instance the tests call directly.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceReference.get();
        // Two tracks share the bundled tone asset (read through its file descriptor); one is a URL.
        playlist = new Playlist.PlaylistExpander("Audio276236/playlist_757573_662530_276236", "Test")
                .expand(new String[]{"tone.ogg", "tone.ogg", "http://127.0.0.1:8765/three.ogg"},
                        new String[]{"One", "Two", "Three"}, new String[]{"", "", ""},
                        new String[]{"asset", "asset", "remote"})
                .build();
        // The playlist is set right after binding, before any play command.
        service.setPlaylist(playlist);
    }

    /**
     * A negative index sends the action with no track; with an index, PLAYER_TYPE 0 goes along
     * with it.
     */
    void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, service.getClass());
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
            intent.putExtra(P + "extra.PLAYER_TYPE", 0);
        }
        // Flags 0 and startId 1, then an idle so preparation and the broadcasts it causes finish
        // before the caller asserts.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void play(int trackIndex) {
        send(service.getPlayAction(), trackIndex);
    }

    void finishTrack() {
        // Advances the main-looper clock 10500 ms, past the 10000 ms track end, so completion and
        // the service's choice of next track run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 500));
    }

    String last(String broadcast, String extra) {
        // Returns the extra from the last matching broadcast, null when none matched, and the
        // string "null" when one matched without that extra.
        String value = null;
        for (Intent intent : broadcasts) {
            if ((P + "broadcast." + broadcast).equals(intent.getAction())) {
                value = String.valueOf(intent.getExtras().get(P + "extra." + extra));
            }
        }
        return value;
    }

    @Test
    public void playsTrackChosenByIndex() {
        play(1);
        // One play from idle gives exactly Preparing and then Playing.
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(playlist.getItem(1).title, service.getNowPlayingText());
        assertEquals(playlist.getItem(1).title, last("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertTrue(service.isPlaying());
    }

    @Test
    public void pausesAndResumes() {
        play(0);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        play(0);
        // Resuming with play on the same index gives a single Playing, with no new Preparing.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states);
    }

    @Test
    public void pauseWhilePreparingHoldsTheTrackUntilPlay() {
        Intent play = new Intent(service.getPlayAction(), null, context, service.getClass());
        play.putExtra(P + "extra.TRACK_INDEX", 0);
        play.putExtra(P + "extra.PLAYER_TYPE", 0);
        // Called directly, with no idle, so the track is still preparing when the pause below
        // arrives.
        service.onStartCommand(play, 0, 1);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        play(0);
        assertTrue(service.isPlaying());
        // Playing never appears between Preparing and Paused; the track starts only on the later
        // play.
        assertEquals(Arrays.asList("Preparing", "Paused", "Playing"), states);
    }

    @Test
    public void interstitialReceiverTakesItemPausedWhileAwaited() {
        InterstitialHelperBase.registerStateReceiver(context);
        // awaitingState is static, so it is set after registering and read back once the receiver
        // has run.
        InterstitialHelperBase.awaitingState = true;
        play(2);
        send(service.getPauseAction(), -1);
        InterstitialHelperBase.unregisterStateReceiver(context);
        // The receiver stored the item that paused, matched here by the URI of track 2.
        assertEquals(playlist.getItem(2).uri, InterstitialHelperBase.pendingItem.uri);
        // Taking the item clears the flag.
        assertFalse(InterstitialHelperBase.awaitingState);
    }

    @Test
    public void seeksAndStopResetsPosition() {
        play(0);
        service.seekTo(4000);
        // Idles so the seek completes and POSITION_CHANGED is delivered before reading.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4000, service.getPosition());
        assertEquals(DURATION, service.getDuration());
        assertEquals("4000", last("POSITION_CHANGED", "SEEK_POSITION"));
        send(service.getStopAction(), -1);
        assertEquals("Stopped", states.get(states.size() - 1));
        assertEquals(0, service.getPosition());
        // Stop sets the position back to 0 and broadcasts 0 as the new seek position.
        assertEquals("0", last("POSITION_CHANGED", "SEEK_POSITION"));
    }

    @Test
    public void nextAndPreviousPlayAdjacentTracks() {
        play(0);
        send(service.getNextAction(), -1);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());
        send(service.getPreviousAction(), -1);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        // Each of the three starts, play, next and previous, adds its own Preparing and Playing
        // pair.
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing", "Preparing", "Playing"), states);
    }

    @Test
    public void repeatAndShuffleApplyAtEndOfTrack() {
        // With ONE_TRACK, the end of track 1 prepares track 1 again: one more Preparing and
        // Playing pair.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1);
        finishTrack();
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing"), states);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        finishTrack();
        // ALL_TRACKS wraps from the last track, index 2, to the first.
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());

        // Shuffled as the activities do it: the track after the current one in the new order follows.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        play(0);
        finishTrack();
        // The assertion expects getItem to follow the same shuffled order the service advances
        // through, so item 1 comes after item 0.
        assertSame(playlist.getItem(1), service.getCurrentItem());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(2);
        finishTrack();
        // With repeat OFF, the end of the last track stops playback.
        assertTrue(service.isStopped());
    }

    @Test
    public void soundboardActions() {
        // Rebinding replaces the controller, the service and the playlist with a fresh
        // SoundboardService and queue.
        bind(SoundboardService.class);
        // Clears states so only the soundboard's broadcasts are looked at.
        states.clear();
        play(0);
        assertTrue(service.isPlaying());
        // PLAY while playing starts the track again from 0.
        service.seekTo(3000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3000, service.getPosition());
        play(0);
        // A second play on the playing track restarts it, so the 3000 ms position goes back to 0.
        assertEquals(0, service.getPosition());
        send(P + "soundboard.action.PAUSE", -1);
        assertTrue(service.isPaused());
        send(P + "soundboard.action.SKIP", -1);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        send(P + "soundboard.action.REWIND", -1);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        send(P + "soundboard.action.STOP", -1);
        assertTrue(service.isStopped());
        // The last state broadcast carries PLAYER_TYPE 1, although the bind intent and every
        // indexed send put 0.
        assertEquals("1", last("STATE_CHANGED", "PLAYER_TYPE"));
    }
}
