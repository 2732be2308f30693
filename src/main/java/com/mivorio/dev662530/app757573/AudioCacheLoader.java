/*
 * Runs on the IntentService worker thread. The FILENAME extra is resolved in app-private storage,
 * and the file's bytes are unmarshalled into a Parcel and rebuilt through AudioCacheMap.CREATOR.
 * The cache is broadcast back with the same FILENAME so the receiver can match the reply.
 */
package com.mivorio.dev662530.app757573;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads an AudioCacheMap from a file in internal storage and replies LOADED with it, or ERROR.
 * A file that does not exist yet loads as an empty cache.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.FILENAME");
        // The action starts as ERROR and changes to LOADED only after a cache is built. A null
        // filename, an IOException or a RuntimeException therefore replies ERROR with no cache
        // extra.
        Intent broadcast = new Intent("com.mivorio.dev662530.app757573.AudioCacheLoader.broadcast.ERROR");
        if (filename != null) {
            File file = getFileStreamPath(filename);
            Parcel parcel = Parcel.obtain();
            try {
                AudioCacheMap cache = new AudioCacheMap();
                if (file.exists()) {
                    byte[] data = new byte[(int) file.length()];
                    try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                        in.readFully(data);
                    }
                    parcel.unmarshall(data, 0, data.length);
                    // unmarshall leaves the read position at the end of the data, so it is reset
                    // to 0 before CREATOR reads.
                    parcel.setDataPosition(0);
                    cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
                }
                broadcast.setAction("com.mivorio.dev662530.app757573.AudioCacheLoader.broadcast.LOADED");
                broadcast.putExtra("com.mivorio.dev662530.app757573.extra.AUDIO_CACHE", cache);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            } finally {
                parcel.recycle();
            }
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev662530.app757573.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
