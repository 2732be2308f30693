package com.mivorio.dev662530.app757573;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP download helpers for FileDownloader.
 */
public final class Downloads {

    public interface ProgressCallback {
        /** Called after each chunk with the bytes written so far; returns true to cancel. */
        boolean reportProgress(long progressBytes);

        void addBytesDownloaded(long bytes);
    }

    private Downloads() {
    }

    /**
     * Opens a GET request with the given Accept header and extra request headers (may be null).
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> headers,
                                                   int connectTimeoutMs, int readTimeoutMs) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        if (!(connection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP URL: " + url);
        }
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return (HttpURLConnection) connection;
    }

    /**
     * True if the response's content type (without parameters) is one of the given MIME types.
     */
    public static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
        for (String unacceptable : mimeTypes) {
            if (mimeType.equalsIgnoreCase(unacceptable)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response body to the target file. A failed or cancelled download leaves no file.
     */
    public static void download(HttpURLConnection connection, File target, ProgressCallback callback) throws IOException {
        boolean finished = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            long written = 0;
            int count;
            boolean cancelled = false;
            while (!cancelled && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                written += count;
                callback.addBytesDownloaded(count);
                cancelled = callback.reportProgress(written);
            }
            finished = !cancelled;
        } finally {
            connection.disconnect();
            if (!finished) {
                target.delete();
            }
        }
    }
}
