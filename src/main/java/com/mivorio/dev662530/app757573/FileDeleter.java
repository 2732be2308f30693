/*
 * Deletes each given path on an AsyncTask worker thread and hands one combined result to the
 * callback on the main thread.
 */
package com.mivorio.dev662530.app757573;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports the result there.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // &= keeps deleting after a failure; the result is true only if every delete
            // succeeded, and true when no paths are given.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
