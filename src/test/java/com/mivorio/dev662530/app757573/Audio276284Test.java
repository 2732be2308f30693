/*
 * Checks that Audio276284 fills its track-info dialog from the tags of the bundled tone asset.
 * Only an album tag is registered, keyed by the asset's descriptor and start offset. The second
 * playlist entry is then looked up through a paused executor. The dialog must show that entry's
 * title and description, the album, and a hidden artist field.
 */
package com.mivorio.dev662530.app757573;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** Audio276284's asset track info comes through its own nested TrackInfoResultListener. */
@RunWith(RobolectricTestRunner.class)
public class Audio276284Test {

    /**
     * A field, so tearDown can shut it down after each test.
     */
    private final PausedExecutorService lookups = new PausedExecutorService();

    @After
    public void tearDown() {
        lookups.shutdownNow();
        DataSource.reset();
    }

    /**
     * Visible text or null, so a null expectation asserts the view is hidden.
     */
    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void assetTrackInfoShowsTheFileTags() throws Exception {
        AppHost.start();
        // Must be installed before the activity is built, so its AsyncTasks queue here.
        ShadowPausedAsyncTask.overrideExecutor(lookups);
        Audio276284 activity = Robolectric.buildActivity(Audio276284.class,
                AppHost.tapOnHome(R.string.Audio276284_activity_title)).setup().get();
        AppHost.runServices();
        // Robolectric reads no tags: give the asset's bytes (found by their place in the package) some.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor tone = activity.getAssets().openFd("Audio276284/playlist_757573_662530_276284/tone.ogg");
        DataSource source = DataSource.toDataSource(tone.getFileDescriptor(), tone.getStartOffset(), tone.getLength());
        // Only the album is tagged; every other tag field has nothing to show.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        tone.close();

        // Index 1 is the second entry; the album registered for tone.ogg appearing here shows that
        // this entry reads the same asset.
        Audio276236TrackInfoTest.askTrackInfo(activity, 1);
        lookups.runAll();
        AppHost.idle();
        Dialog info = ShadowDialog.getLatestDialog();

        assertTrue(info.isShowing());
        assertEquals("Tone again", text(info, R.id.title_text));
        assertEquals("Tones", text(info, R.id.album_text));
        // No artist tag was given, so the artist view must be hidden.
        assertEquals(null, text(info, R.id.artist_text));
        assertEquals("The same tone as a second track", text(info, R.id.description_text));
    }
}
