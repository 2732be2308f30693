package com.mivorio.dev662530.app757573;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * An ordered list of tracks with a cursor (the current index, -1 for none) and the shuffle and
 * repeat modes the player follows. Built by PlaylistExpander, stored and read back by
 * PlaylistLoader.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL is the user's next button; COMPLETED is the end of the current track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** How the playlist was produced. */
    public enum PlaylistSource { AUTOMATIC }

    private static Random random = new Random();

    public final String id;
    public final String title;
    /** Asset tracks are read from this folder under the app's assets: the playlist id. */
    public final String folder;
    public String creator;
    public String info;
    public String annotation;
    public String image;
    public String ownerClassName;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The service's state while this list is its queue. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    private final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
        this.folder = id;
    }

    /** Whether the track list in the resources holds a podcast feed, which must be expanded. */
    public static boolean isExpandable(Context ctx, int typesRes, int filesRes) {
        Resources res = ctx.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; (i < types.length) && (i < files.length); i++) {
            if (PlaylistExpander.FEED.equals(types[i].trim()) && (files[i].length() > 0)) {
                return true;
            }
        }
        return false;
    }

    /** Starts a new shuffle sequence; called before a playlist is synced with the service. */
    public static void reset() {
        random = new Random();
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && (index == currentIndex);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Index of this very item object, -1 if absent. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track. A completed track is repeated under ONE_TRACK; past the last track
     * the list wraps under ALL_TRACKS, a completed track ends it (index -1) and a manual step
     * stays on the last track.
     */
    public void advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            currentIndex = -1;
        } else if ((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            // play the same track again
        } else if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else if (reason == AdvanceReason.COMPLETED) {
            currentIndex = -1;
        }
    }

    /** Moves back one track; from the first track it wraps to the last only under ALL_TRACKS. */
    public void previous() {
        if (items.isEmpty()) {
            currentIndex = -1;
        } else if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        } else {
            currentIndex = 0;
        }
    }

    /** Puts the tracks in a random order; the current track stays current at its new index. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items, random);
        if (current != null) {
            currentIndex = indexOf(current);
        }
    }

    /** Same playlist: the same id, though possibly another instance of it. */
    public boolean isSameAs(Playlist other) {
        return (other != null) && ((id == null) ? (other.id == null) : id.equals(other.id));
    }

    /** Same playlist with the same tracks in the same order and the same current index. */
    public boolean contentEquals(Object other) {
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        return isSameAs(playlist) && hasSameOrder(playlist) && (currentIndex == playlist.currentIndex);
    }

    /** Same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if ((other == null) || (other.items.size() != items.size())) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads a saved playlist file from the app's files dir, or writes one. The file is JSON and
     * holds the time it was saved. State can be set to CANCELLED from another thread.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, CANCELLED, FAILED, DONE }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        private void finish(LoaderState end) {
            if (state != LoaderState.CANCELLED) {
                state = end;
            }
        }

        /** Reads the file. A file that is not a saved playlist fails without an exception. */
        public void load(Context ctx, String filename) throws IOException {
            finish(LoaderState.RUNNING);
            String text;
            try (InputStream in = ctx.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
                text = bytes.toString("UTF-8");
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
            if (!isCancelled()) {
                try {
                    json = new JSONObject(text);
                    timestamp = json.getLong("saved");
                    finish(LoaderState.DONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                    json = null;
                    finish(LoaderState.FAILED);
                }
            }
        }

        /** The playlist read by load, or null if none was read. */
        public Playlist read(Context ctx) {
            if ((playlist == null) && (json != null) && !isCancelled()) {
                try {
                    Playlist list = new Playlist(json.optString("id", null), json.optString("title", null));
                    list.creator = json.optString("creator", null);
                    list.info = json.optString("info", null);
                    list.annotation = json.optString("annotation", null);
                    list.image = json.optString("image", null);
                    list.ownerClassName = json.optString("ownerClassName", null);
                    list.source = PlaylistSource.valueOf(json.getString("source"));
                    list.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                    list.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                    JSONArray tracks = json.getJSONArray("items");
                    for (int i = 0; i < tracks.length(); i++) {
                        JSONObject track = tracks.getJSONObject(i);
                        list.items.add(new AudioItem(track.optString("title"), track.optString("description"),
                                track.optString("artist"), track.optString("album"), track.optString("year"),
                                track.getString("uri"), AudioItem.TrackType.valueOf(track.getString("type"))));
                    }
                    list.setCurrentIndex(json.getInt("currentIndex"));
                    playlist = list;
                } catch (JSONException | IllegalArgumentException e) {
                    e.printStackTrace();
                    finish(LoaderState.FAILED);
                }
            }
            return playlist;
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context ctx, String filename) throws IOException {
            finish(LoaderState.RUNNING);
            long now = System.currentTimeMillis();
            String text;
            try {
                JSONObject out = new JSONObject();
                out.put("saved", now);
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("creator", playlist.creator);
                out.put("info", playlist.info);
                out.put("annotation", playlist.annotation);
                out.put("image", playlist.image);
                out.put("ownerClassName", playlist.ownerClassName);
                out.put("source", playlist.source.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    track.put("uri", item.uri);
                    track.put("type", item.source.name());
                    tracks.put(track);
                }
                out.put("items", tracks);
                text = out.toString();
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e);
            }
            try (OutputStream out = ctx.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(text.getBytes("UTF-8"));
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
            timestamp = now;
            finish(LoaderState.DONE);
        }
    }

    /**
     * Builds a Playlist from the four track arrays (files, titles, descriptions, track types).
     * Track type tokens:
     *   asset   - file name under the playlist's asset folder (src/main/assets/<playlist id>/)
     *   remote  - URL of an audio file (may be downloaded to the cache)
     *   live    - URL of a live stream
     *   podcast - URL of an RSS feed; build() fetches it and adds one remote track per
     *             &lt;item&gt; with an &lt;enclosure url=...&gt; (its &lt;title&gt; and &lt;description&gt;)
     * A feed that cannot be read makes build() return null. cancel() may be called from another
     * thread.
     */
    public static class PlaylistExpander {

        static final String FEED = "podcast";

        private enum State { PENDING, RUNNING, CANCELLED, DONE }

        private volatile State state = State.PENDING;
        public String id;
        public String title;
        public String creator;
        public String info;
        public String annotation;
        public String image;
        public String ownerClassName;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<String[]> entries = new ArrayList<>();

        /** The playlist takes the title of the activity that builds it. */
        public PlaylistExpander(Context context) {
            if ((context instanceof Activity) && (((Activity) context).getTitle() != null)) {
                title = ((Activity) context).getTitle().toString();
            }
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(Context ctx, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = ctx.getResources();
            return expand(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            for (int i = 0; i < files.length; i++) {
                entries.add(new String[]{files[i], (i < titles.length) ? titles[i] : "",
                        (i < descriptions.length) ? descriptions[i] : "", (i < trackTypes.length) ? trackTypes[i].trim() : ""});
            }
            return this;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        /** The playlist, or null when cancelled, a feed could not be read or a track type is unknown. */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = State.RUNNING;
            Playlist playlist = new Playlist(id, title);
            playlist.creator = creator;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.image = image;
            playlist.ownerClassName = ownerClassName;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            for (String[] entry : entries) {
                if (isCancelled()) {
                    return null;
                }
                if (FEED.equals(entry[3])) {
                    try {
                        readFeed(entry[0], playlist.items);
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        if (!isCancelled()) {
                            state = State.DONE;
                        }
                        return null;
                    }
                } else {
                    try {
                        playlist.items.add(new AudioItem(entry[1], entry[2], null, null, null, entry[0],
                                AudioItem.TrackType.valueOf(entry[3].toUpperCase(Locale.US))));
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        if (!isCancelled()) {
                            state = State.DONE;
                        }
                        return null;
                    }
                }
            }
            if (isCancelled()) {
                return null;
            }
            state = State.DONE;
            playlist.setCurrentIndex(0);
            return playlist;
        }

        /** Adds one remote track per feed item that has an enclosure; the album is the feed title. */
        private void readFeed(String url, List<AudioItem> items) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(connection.getInputStream(), null);
                String feedTitle = null;
                String itemTitle = null;
                String description = null;
                String enclosure = null;
                boolean inItem = false;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (isCancelled()) {
                        return;
                    }
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(name)) {
                            inItem = true;
                            itemTitle = null;
                            description = null;
                            enclosure = null;
                        } else if ("title".equals(name)) {
                            if (inItem) {
                                itemTitle = parser.nextText();
                            } else if (feedTitle == null) {
                                feedTitle = parser.nextText();
                            }
                        } else if (inItem && "description".equals(name)) {
                            description = parser.nextText();
                        } else if (inItem && "enclosure".equals(name)) {
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                    } else if ((event == XmlPullParser.END_TAG) && "item".equals(name)) {
                        inItem = false;
                        if (enclosure != null) {
                            items.add(new AudioItem(itemTitle, description, null, feedTitle, null, enclosure, AudioItem.TrackType.REMOTE));
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }
    }
}
