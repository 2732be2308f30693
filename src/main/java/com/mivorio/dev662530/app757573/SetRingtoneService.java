/*
 * Sets a track's audio as a system default sound on the IntentService worker thread.
 * onHandleIntent reads the track, its asset folder and the sound type from the intent. The first
 * addSound opens the audio as a stream, and the second writes it into the shared audio collection
 * under the folder that matches the type. The content URI that comes back then becomes the system
 * default for that type. copy closes both streams once the bytes are moved, and any IOException or
 * RuntimeException turns the reply from RINGTONE_SET into ERROR.
 */
package com.mivorio.dev662530.app757573;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies its audio (an asset of
 * the playlist's folder, or a file) to the public folder of that sound type, adds it to the media
 * store and makes it the default. Replies RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing track skips all the work below and leaves the reply at ERROR.
        AudioItem item = intent.getParcelableExtra("com.mivorio.dev662530.app757573.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.mivorio.dev662530.app757573.SetRingtoneService.AUDIO_FOLDER");
        // Without a type extra, the track becomes the phone ringtone.
        int type = intent.getIntExtra("com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "ERROR";
        if (item != null) {
            try {
                // The default changes only after addSound has returned a media store URI, so a
                // failure inside it leaves the old default in place.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, addSound(item, folder, type));
                result = "RINGTONE_SET";
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        // Receivers listen for the service's name followed by RINGTONE_SET or ERROR, and the reply
        // is sent after success and after every caught failure alike.
        Intent broadcast = new Intent("com.mivorio.dev662530.app757573.SetRingtoneService." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }

    private Uri addSound(AudioItem item, String folder, int type) throws IOException {
        InputStream in;
        // Assets are opened by path inside the APK: folder "tones" with uri "a.ogg" opens
        // "tones/a.ogg", while a null or empty folder opens the uri alone.
        if (item.isAsset()) {
            in = getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri);
        } else {
            // A uri without a scheme, such as a bare path "/x/a.ogg", is turned into a file: URI
            // so the content resolver can open it, and one with a scheme is passed through as it
            // is.
            Uri uri = Uri.parse(item.uri);
            in = getContentResolver().openInputStream(uri.getScheme() != null ? uri : Uri.fromFile(new File(item.uri)));
        }
        // Closed here as well, for the failures that come before copy closes it.
        try {
            return addSound(item, type, in);
        } finally {
            in.close();
        }
    }

    private Uri addSound(AudioItem item, int type, InputStream in) throws IOException {
        // Alarms go to the alarms folder and notifications to the notifications folder; every
        // other type value, ringtones included, goes to the ringtones folder.
        String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The file name is the uri's last segment, so ".../tones/bell.ogg" gives "bell.ogg", and
        // its extension picks the MIME type.
        String name = Uri.parse(item.uri).getLastPathSegment();
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        // A content: uri may end in an id with no extension, so the type is asked of the provider
        // and its extension appended; "42" becomes "42.ogg". Assets and files keep a null type
        // when their extension is unknown.
        if (mime == null && !item.isAsset()
                && ContentResolver.SCHEME_CONTENT.equals(Uri.parse(item.uri).getScheme())) {
            mime = getContentResolver().getType(Uri.parse(item.uri));
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
            if (extension != null) {
                name = name + "." + extension;
            }
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // Only the flag of the chosen type is set to true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = getContentResolver();
        Uri sound;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage: the media store makes the file in the sound type's folder.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            sound = resolver.insert(table, values);
            if (sound == null) {
                throw new IOException("The media store did not take " + name);
            }
            // openOutputStream gives the file the media store created for the row, and copy closes
            // it.
            copy(in, resolver.openOutputStream(sound));
        } else {
            // Before Android 10 the file is written by path into the public folder: mkdirs creates
            // the folder when it is absent, and an existing file of the same name is overwritten.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File file = new File(dir, name);
            copy(in, new FileOutputStream(file));
            // DATA tells the media store where the file already lies, so the insert only indexes
            // it.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // A sound set before from the same file is replaced, not listed twice.
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            sound = resolver.insert(table, values);
            if (sound == null) {
                throw new IOException("The media store did not take " + name);
            }
        }
        return sound;
    }

    /**
     * Copies in 8 KB chunks until read returns -1. Try-with-resources closes both streams, the
     * output first, even when a read or write fails.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (InputStream source = in; OutputStream target = out) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = source.read(buffer)) != -1) {
                target.write(buffer, 0, count);
            }
        }
    }
}
