package com.mivorio.dev662530.app757573;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Track info of an asset track whose file is not shipped, on the screens whose result differs
 * from Audio276236's.
 */
@RunWith(RobolectricTestRunner.class)
public class MissingAssetTrackInfoTest {

    /**
     * Opens the screen from home while the service already plays its list, saved when it named an
     * asset that is gone.
     */
    private static <T extends Activity> T openOnMissingAsset(Class<T> screen) throws Exception {
        Context app = AppHost.start();
        String name = screen.getSimpleName();
        Playlist saved = new Playlist.PlaylistExpander(name + "/playlist_757573_662530_" + name.substring(5), "Gone list")
                .expand(new String[]{"gone.ogg"}, new String[]{"Gone"}, new String[]{""}, new String[]{"asset"})
                .build();
        AppHost.audio.setPlaylist(saved);
        T activity = Robolectric.buildActivity(screen, AppHost.tapOnHome(
                app.getResources().getIdentifier(name + "_activity_title", "string", app.getPackageName()))).setup().get();
        AppHost.runServices();
        return activity;
    }

    /** Group 6 is "Track info" in the row's context menu; the item id is the row. */
    private static void askTrackInfo(Activity activity) {
        activity.onContextItemSelected(new RoboMenu(activity).add(6, 0, 0, R.string.audio_context_menu_track_info));
    }

    @Test
    public void audio276240ShowsUnableToGetMetadata() throws Exception {
        Audio276240 activity = openOnMissingAsset(Audio276240.class);
        askTrackInfo(activity);
        AppHost.idle();
        assertEquals(activity.getString(R.string.unable_to_get_metadata, "Gone"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void audio276251ShowsCouldNotGetTrackInfo() throws Exception {
        Audio276251 activity = openOnMissingAsset(Audio276251.class);
        askTrackInfo(activity);
        AppHost.idle();
        assertEquals(activity.getString(R.string.could_not_get_track_info), ShadowToast.getTextOfLatestToast());
        // No info dialog follows the progress dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void audio276256ShowsFileNotFound() throws Exception {
        Audio276256 activity = openOnMissingAsset(Audio276256.class);
        askTrackInfo(activity);
        AppHost.idle();
        String eol = System.getProperty("line.separator");
        assertEquals(activity.getString(R.string.file_not_found) + eol + eol + "gone.ogg", ShadowToast.getTextOfLatestToast());
        // The progress dialog goes with the toast.
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void audio276284ShowsUnableToObtainTrackInfo() throws Exception {
        Audio276284 activity = openOnMissingAsset(Audio276284.class);
        askTrackInfo(activity);
        AppHost.idle();
        assertEquals("Unable to obtain track info.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void audio276253OnlyClosesTheProgressDialog() throws Exception {
        Audio276253 activity = openOnMissingAsset(Audio276253.class);
        ShadowToast.reset();
        askTrackInfo(activity);
        AppHost.idle();
        // The progress dialog is removed (Robolectric only forgets it); neither an info dialog nor
        // a toast follows.
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void audio276244And276290OnlyCloseTheProgressDialog() throws Exception {
        for (Class<? extends Activity> screen : java.util.Arrays.asList(Audio276244.class, Audio276290.class)) {
            Activity activity = openOnMissingAsset(screen);
            askTrackInfo(activity);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog);
            AppHost.idle();
            // Robolectric's removeDialog drops the managed dialog without dismissing it.
            assertNull(shadowOf(activity).getDialogById(3));
            assertSame(progress, ShadowDialog.getLatestDialog());
            assertNull(ShadowToast.getTextOfLatestToast());
        }
    }
}
