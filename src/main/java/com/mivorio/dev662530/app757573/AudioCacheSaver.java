/*
 * Handles one save request per intent on the IntentService worker thread. The AUDIO_CACHE extra is
 * written into a Parcel, marshalled to bytes and written to the FILENAME file, replacing its
 * contents. The outcome is broadcast with the file name so the sender can match it.
 */
package com.mivorio.dev662530.app757573;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap it is given to a file in internal storage and replies SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev662530.app757573.extra.AUDIO_CACHE");
        // The action suffix becomes SAVED only after the bytes are written. A missing extra or an
        // IOException reports ERROR.
        String result = "ERROR";
        if (filename != null && cache != null) {
            Parcel parcel = Parcel.obtain();
            try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cache.writeToParcel(parcel, 0);
                out.write(parcel.marshall());
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                parcel.recycle();
            }
        }
        Intent broadcast = new Intent("com.mivorio.dev662530.app757573.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev662530.app757573.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
