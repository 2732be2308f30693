/*
 * Looks up a stream server's status in an AsyncTask. doInBackground fetches the status page on a
 * worker thread, and parse turns its body into a LoadResult. streamUrl and errorCode are set in
 * the background and carry the failure details to onPostExecute on the main thread. onPostExecute
 * hands the listener onResult on every call, with LoadResult.empty() after a failure, which is
 * first reported through onError with the stream URL and code.
 */
package com.mivorio.dev662530.app757573;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Looks up a live stream's status on its server's status page: for a stream at
 * http://host:port/path that is http://host:port/7.html, whose body reads
 * "current,status,peak,max,unique,bitrate,title".
 */
public class TrackInfoFetchTask extends TrackInfoTask<String, LoadResult> {

    private final AudioLoader.Listener listener;
    private String streamUrl;
    /**
     * Set to -3 for a reply other than 200, -2 for a network or read failure, and -1 for a page
     * that parse rejects; it stays 0 on success.
     */
    private int errorCode;

    public TrackInfoFetchTask(AudioLoader.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected LoadResult doInBackground(String... uris) {
        streamUrl = uris[0];
        String page;
        try {
            URL statusUrl = new URL(new URL(streamUrl), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
            try {
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                // Status pages are served to browsers; other clients get the stream itself.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                // getResponseCode opens the connection, and a reply other than 200 is never read.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = -3;
                    return null;
                }
                page = readPage(connection);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = -2;
            return null;
        }
        LoadResult result = parse(page);
        if (result == null) {
            errorCode = -1;
        }
        return result;
    }

    /** At most 4 KB: a status page is one short line. */
    private static String readPage(HttpURLConnection connection) throws IOException {
        Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
        try {
            char[] buffer = new char[4096];
            int length = 0;
            int count;
            // Reading stops once 4096 chars are in or the stream ends, so a longer page is cut
            // there and can lose its closing body tag, which makes parse return null.
            while (length < buffer.length
                    && (count = reader.read(buffer, length, buffer.length - length)) != -1) {
                length += count;
            }
            return new String(buffer, 0, length);
        } finally {
            reader.close();
        }
    }

    /** The status in the page's body, or null when the page is not a status page. */
    static LoadResult parse(String page) {
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        // Searching from start ignores a closing tag placed before the opening one. When <body> is
        // absent, start is -1, which indexOf treats as 0, and the check below still returns null.
        int end = lower.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return null;
        }
        // The title may itself hold commas.
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        // A body with fewer than seven fields, such as "7,1,21", is not a status page.
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            // The first six fields must all be integers, with spaces around them allowed: "7,
            // 1,21,100,5,128,Tone" parses, while "7,x,…" returns null.
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // Html.fromHtml decodes entities in the title, so "&amp;" becomes "&".
        return new LoadResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                Html.fromHtml(fields[6]).toString().trim());
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        if (result == null) {
            listener.onError(streamUrl, errorCode);
            result = LoadResult.empty();
        }
        listener.onResult(result);
    }
}
