package com.mivorio.dev662530.app757573;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Runs one download per queued intent on the IntentService worker thread and reports every outcome
 * only as a broadcast carrying EXTRA_FROM_URI, so receivers can match events to a request.
 */
public class FileDownloader extends IntentService {

    public static final String ACTION_DOWNLOADING = "com.mivorio.dev662530.app757573.FileDownloader.broadcast.DOWNLOADING";
    public static final String ACTION_DOWNLOADED = "com.mivorio.dev662530.app757573.FileDownloader.broadcast.DOWNLOADED";
    public static final String ACTION_CANCELLED = "com.mivorio.dev662530.app757573.FileDownloader.broadcast.CANCELLED";
    public static final String ACTION_PROGRESS = "com.mivorio.dev662530.app757573.FileDownloader.broadcast.PROGRESS";
    public static final String ACTION_ERROR = "com.mivorio.dev662530.app757573.FileDownloader.broadcast.ERROR";
    private static final String ACTION_CANCEL = "com.mivorio.dev662530.app757573.FileDownloader.action.CANCEL";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev662530.app757573.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev662530.app757573.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev662530.app757573.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev662530.app757573.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev662530.app757573.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev662530.app757573.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev662530.app757573.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev662530.app757573.extra.ERROR_MESSAGE";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev662530.app757573.extra.AUTOPLAY";
    volatile DownloadProgressListener progressListener;
    /**
     * Volatile because onStartCommand and onDestroy write these on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile String currentUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Downloads a specified file from the web. Blocks until the download is finished.
     *
     * @param url          The url of the file to download.
     * @param filePath     A path to a file to which the contents of the download will be saved.
     * @param acceptHeader The value of the 'Accept' request header to send.
     * @param unacceptableContentTypes A list of mime-types that are not allowed - can be null.
     * @param overwrite    Whether or not to overwrite an existing file.
     * @return Returns a File reference to the downloaded file or null on failure.
     */
    private File downloadFile(String url, String filePath, String acceptHeader, Collection<String> unacceptableContentTypes, boolean overwrite) {

        if (url == null || filePath == null) {
            return null;
        }

        File file = new File(filePath);

        // A directory target gets a file name guessed from the URL, so callers may pass either a
        // folder or a full path.
        if (file.isDirectory()) {
            // Create the file using the guessed filename from Webkit
            String filename = URLUtil.guessFileName(url, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }

        // An existing file counts as success without any request or DOWNLOADING broadcast, and
        // onHandleIntent still sends DOWNLOADED for it.
        if (!overwrite && file.exists()) {
            return file;
        }

        // Keep the Wi-Fi radio awake while downloading
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in the finally block frees the lock
                // however many times it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ignored) {
                    ignored.printStackTrace();
                }
            }

            // Taken after the directory case, so broadcasts name the final file rather than the
            // folder that was passed in.
            final String destPath = file.getAbsolutePath();

            // Notify listeners that download is beginning
            Intent intent = new Intent();
            intent.setAction(ACTION_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FROM_URI, url);
            intent.putExtra(EXTRA_TO_PATH, destPath);
            sendBroadcast(intent);

            // A new listener per download, so a cancel flag set on an earlier one does not stop
            // this one.
            progressListener = new DownloadProgressListener(url);

            try {
                HttpURLConnection connection = Downloads.openConnection(
                        url,
                        acceptHeader,
                        null,
                        30000,
                        60000);
                if (connection != null) {
                    if (unacceptableContentTypes != null && Downloads.isUnacceptableContentType(connection, unacceptableContentTypes)) {
                        // Thrown as an IOException so it takes the same error broadcast path as
                        // network failures.
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    Downloads.download(connection, file, progressListener);
                } else {
                    throw new IOException("Unable to open connection.");
                }
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(url, e.getMessage());
                return null;
            }
        } finally {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return file;
    }

    private void broadcastCancelled(String url) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    private void broadcastError(String url, String message) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Setting both flags lets a running transfer see the teardown and stop sending progress.
        cancelled = true;
        if(progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        cancelled = false;
        currentUri = intent.getStringExtra(EXTRA_FROM_URI);
        String path = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // When the extra is absent, existing files are replaced.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (currentUri == null || path == null) {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters));
            return;
        }

        File file = downloadFile(currentUri, path, acceptHeader, unacceptableMimeTypes, overwrite);

        // Checked before the null result so a cancelled download reports CANCELLED; IO failures
        // already sent ERROR inside downloadFile.
        if (cancelled) {
            broadcastCancelled(currentUri);
            return;
        }

        if (file == null) {
            return;
        }

        // Remember if we should autoplay immediately
        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

        // Notify listeners that file has been downloaded
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction(ACTION_DOWNLOADED);
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra(EXTRA_FROM_URI, currentUri);
        downloadedIntent.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
        downloadedIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(downloadedIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Don't do anything if there's no intent passed
        if (intent != null) {
            String action = intent.getAction();

            if (action != null && action.equals(ACTION_CANCEL)) {
                // Check if we should be cancelling a specific URI or all operations
                String cancelUrl = intent.getStringExtra(EXTRA_FROM_URI);
                // A missing URL cancels whatever is running; a non-empty one must match the
                // current download; an empty one matches nothing.
                if (cancelUrl == null || (cancelUrl.length() > 0 && cancelUrl.equals(currentUri))) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(currentUri);
                    stopSelf();
                }
            }
        }

        // Cancel intents also go to super, so they are queued to onHandleIntent, which skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Volatile cancel flag, set from the main thread through the outer class; bytesDownloaded only
     * grows via addBytesDownloaded.
     */
    private final class DownloadProgressListener implements Downloads.ProgressCallback {

        private String fromUri;
        private long bytesDownloaded;
        volatile boolean cancelled;

        DownloadProgressListener(String fromUri) {
            this.fromUri = fromUri;
        }

        @Override
        public final boolean reportProgress(long progressBytes) {
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction(ACTION_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                intent.putExtra(EXTRA_TOTAL_BYTES, bytesDownloaded);
                sendBroadcast(intent);
            }
            // Returns the cancel flag; once it is set, no further progress broadcasts are sent.
            return cancelled;
        }

        @Override
        public final void addBytesDownloaded(long bytes) {
            bytesDownloaded += bytes;
        }
    }
}
