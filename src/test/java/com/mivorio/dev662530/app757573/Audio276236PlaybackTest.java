package com.mivorio.dev662530.app757573;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Playing the first playlist screen's tracks from its own controls, opened from the home list. */
@RunWith(RobolectricTestRunner.class)
public class Audio276236PlaybackTest {

    private HttpServer stubs;
    private Audio276236 activity;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        // The status body follows the page's field order (current, status, peak, max, unique,
        // bitrate, title).
        stubs = AppHost.serveStubs("7,1,21,100,5,128,Test Tone");
        // Opening the screen with the intent the home list started gives it the extras a real tap
        // would.
        activity = Robolectric.buildActivity(Audio276236.class,
                AppHost.tapOnHome(R.string.Audio276236_activity_title)).setup().get();
    }

    @After
    public void tearDown() {
        // Stopping the server frees port 8765 for the next test's server.
        stubs.stop(0);
    }

    private RecyclerView list() {
        // The RecyclerView creates no rows until it is measured and laid out, so
        // findViewHolderForAdapterPosition would return null without this.
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** Taps the row as a user would and lets the service prepare and start the track. */
    private void tapRow(int position) throws Exception {
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        AppHost.runServices();
    }

    private void tap(int id) throws Exception {
        activity.findViewById(id).performClick();
        AppHost.runServices();
    }

    private String title(int position) {
        return activity.getResources().getStringArray(R.array.Audio276236_track_titles)[position];
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static void advance(long millis) {
        // idleFor runs every task due within the given time, the delayed ones included, such as
        // the blink toggles.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void tappingARowPlaysThatTrack() throws Exception {
        // Running the started services first delivers the playlist the screen asked its manager
        // for; without it there would be no rows to tap.
        AppHost.runServices();
        tapRow(1);
        assertEquals(AudioService.PlaybackState.Playing, AppHost.audio.getPlaybackState());
        assertEquals(title(1), text(R.id.track_title));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        RecyclerView list = list();
        // Only the playing row shows its mark, and the other rows keep it INVISIBLE rather than
        // GONE.
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.row_mark).getVisibility());
        assertEquals(View.INVISIBLE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.row_mark).getVisibility());
    }

    @Test
    public void playPausesAndResumesWithTheTimeBlinkingWhilePaused() throws Exception {
        AppHost.runServices();
        // Play with no track chosen starts the first track.
        tap(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, AppHost.audio.getPlaybackState());
        assertEquals(title(0), text(R.id.track_title));
        tap(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, AppHost.audio.getPlaybackState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        // While paused, the current time blinks with a 500 ms half period: it is hidden after 500
        // ms and shown again after 1000 ms.
        advance(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        advance(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        advance(500);
        // Resuming shows the time at once and ends the blinking, so the time is still visible 1500
        // ms later.
        tap(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, AppHost.audio.getPlaybackState());
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        advance(1500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
    }

    @Test
    public void stopFromTheMenuResetsSeekBarAndTime() throws Exception {
        AppHost.runServices();
        tapRow(0);
        // At 3000 ms into the 10000 ms track, the bar has moved and the time no longer reads 0:00.
        advance(3000);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() > 0);
        assertNotEquals("0:00", text(R.id.time_current));
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.stop, 0);
        AppHost.runServices();
        assertEquals(AudioService.PlaybackState.Stopped, AppHost.audio.getPlaybackState());
        assertEquals(0, seekBar.getProgress());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void repeatOneSetOnTheScreenReplaysTheTrackAtItsEnd() throws Exception {
        AppHost.runServices();
        // One tap on the repeat indicator is expected to select repeat one. After DURATION + 500
        // ms the track has ended, and the service plays index 1 again instead of moving on to 2.
        tap(R.id.indicator_repeat);
        tapRow(1);
        advance(AppHost.DURATION + 500);
        // Delivers what the track's completion started before the state is read.
        AppHost.runServices();
        assertEquals(1, AppHost.audio.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, AppHost.audio.getPlaybackState());
        assertEquals(title(1), text(R.id.track_title));
    }

    @Test
    public void nextAndPreviousPlayTheAdjacentTrack() throws Exception {
        AppHost.runServices();
        tapRow(0);
        tap(R.id.next);
        assertEquals(title(1), text(R.id.track_title));
        assertEquals(1, AppHost.audio.getPlaylist().getCurrentIndex());
        tap(R.id.prev);
        assertEquals(title(0), text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, AppHost.audio.getPlaybackState());
    }

    @Test
    public void nextAndPreviousBeforeThePlaylistArrivesSayThereIsNone() {
        // The manager has not run yet, so the screen holds no playlist.
        AppHost.idle();
        activity.findViewById(R.id.next).performClick();
        assertEquals(activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        // The reset makes the next check see only the toast that prev shows.
        ShadowToast.reset();
        activity.findViewById(R.id.prev).performClick();
        assertEquals(activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void draggingTheSeekBarSeeksAndTheTimesFollow() throws Exception {
        AppHost.runServices();
        tapRow(0);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        // AppHost gives every source 10000 ms, which is shown as 0:10.
        assertEquals("0:10", text(R.id.time_total));
        // With a 1000 px track between the paddings, a touch 420 px in lands at 42% of the bar.
        // The test expects that to fall between 4000 and 5000 ms of the 10000 ms track, shown as
        // 0:04.
        seekBar.layout(0, 0, 1000 + seekBar.getPaddingLeft() + seekBar.getPaddingRight(), 40);
        long now = SystemClock.uptimeMillis();
        float x = seekBar.getPaddingLeft() + 420;
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 20, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 20, 0));
        // Lets the seek and the time update posted by the touch run.
        AppHost.idle();
        int progress = seekBar.getProgress();
        assertTrue(progress > 4000 && progress < 5000);
        assertEquals("0:04", TimeFormatter.format(AppHost.audio.getPosition()));
        assertEquals("0:04", text(R.id.time_current));
        assertEquals("0:10", text(R.id.time_total));
    }
}
