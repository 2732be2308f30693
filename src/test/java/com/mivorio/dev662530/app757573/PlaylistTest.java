/*
 * Checks the Playlist cursor on a three-asset list. Under each repeat mode it checks where manual
 * and completed advances land and how previous wraps. It also checks that shuffling keeps the
 * current item and the size.
 */
package com.mivorio.dev662530.app757573;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The cursor rules the player rests on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The expander takes parallel arrays of file names, titles, an empty third field and track
     * types.
     */
    private static Playlist threeTracks() {
        return new Playlist.PlaylistExpander("id", "title").expand(new String[]{"a.ogg", "b.ogg", "c.ogg"},
                new String[]{"A", "B", "C"}, new String[]{"", "", ""}, new String[]{"asset", "asset", "asset"}).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = threeTracks();
        playlist.setCurrentIndex(2);
        // In the default mode a manual advance from the last index stays at 2, while a completed
        // one leaves no track current (-1).
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, playlist.getCurrentIndex());

        // ONE_TRACK repeats index 1 on completion, but a manual advance still moves on to 2.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(1, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());

        // ALL_TRACKS wraps a completed advance from 2 to 0, and previous wraps 0 back to 2.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrack() {
        Playlist playlist = threeTracks();
        playlist.setCurrentIndex(1);
        AudioItem current = playlist.getCurrentItem();
        // Ten shuffles in a row must each keep the very same AudioItem current, not just an equal
        // one.
        for (int i = 0; i < 10; i++) {
            playlist.shuffle();
            assertSame(current, playlist.getCurrentItem());
        }
        assertEquals(3, playlist.size());
    }
}
