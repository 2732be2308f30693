/*
 * Runs SetRingtoneService on an asset track with the item, folder and ringtone-type extras. It
 * checks that the last broadcast announces RINGTONE_SET and that the default ringtone URI now
 * holds as many bytes as the asset.
 */
package com.mivorio.dev662530.app757573;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    @Test
    public void assetTrackBecomesTheRingtone() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        String folder = "Audio276236/playlist_757573_662530_276236";
        AudioItem item = new AudioItem("Tone", "", "", "", "", "tone.ogg", AudioItem.TrackType.ASSET);
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.AUDIO_FOLDER", folder)
                .putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // handleIntent runs the service's work on the test thread, so every effect is in place
        // when it returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the last broadcast is checked, because others may be sent before it.
        assertEquals("com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_SET", sent.get(sent.size() - 1).getAction());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // Lengths are compared rather than contents; the asset path is folder + "/" + file name,
        // as the service is given it.
        assertEquals(length(app.getAssets().open(folder + "/tone.ogg")), length(app.getContentResolver().openInputStream(ringtone)));
    }

    /**
     * Counts a stream's bytes in reads of up to 4096, closing the stream even when a read throws.
     */
    private static long length(InputStream in) throws IOException {
        try (InputStream stream = in) {
            long length = 0;
            for (int count; (count = stream.read(new byte[4096])) != -1; ) {
                length += count;
            }
            return length;
        }
    }
}
