/*
 * Keeps one CacheItem per URL in a HashMap. Writes create a record on first use, while reads of an
 * unknown URL return CacheItem.empty() and add nothing. Each status change is reported to the
 * single registered CacheStatusListener. Paths are stored as bare file names and joined with the
 * external cache directory when read back. writeToParcel and CREATOR use the same field order, so
 * a map survives the round trip through the saver and loader services.
 */
package com.mivorio.dev662530.app757573;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache entries by URL. The entries travel in a Parcel to the saver and back from the
 * loader; the listener does not.
 */
public class AudioCacheMap implements CacheSession, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    private CacheStatusListener listener;

    public AudioCacheMap() {
    }

    /**
     * Get-or-create used by every setter and by CREATOR. Unlike getItem, it inserts a new
     * CacheItem for a URL it has not seen.
     */
    private CacheItem itemFor(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirPath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev662530.app757573/cache/audio").getPath();
    }

    @Override
    public void setListener(CacheStatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String url, int progress) {
        itemFor(url).progress = progress;
    }

    @Override
    public void setProgressAndStatus(String url, int progress, CacheItem.CacheState status) {
        // Progress is stored before the status, so a listener called from setStatus already sees
        // the new progress.
        setProgress(url, progress);
        setStatus(url, status);
    }

    @Override
    public void setStatus(String url, CacheItem.CacheState status) {
        itemFor(url).state = status;
        if (listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    @Override
    public void setPath(String url, String fileName) {
        itemFor(url).path = fileName;
    }

    @Override
    public void setComplete(String url, boolean complete) {
        itemFor(url).complete = complete;
    }

    @Override
    public boolean hasItem(String url) {
        // True for any URL that any setter has written, even when its fields still hold default
        // values.
        return items.containsKey(url);
    }

    @Override
    public boolean isCached(String uri) {
        return getItem(uri).complete;
    }

    @Override
    public CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    @Override
    public String getFilePath(String uri) {
        String path = getItem(uri).path;
        // A blank stored name yields an empty string rather than the bare cache directory.
        return path.length() > 0 ? new File(getCacheDirPath(), path).getPath() : "";
    }

    @Override
    public String getPartialPath(String uri) {
        String path = getFilePath(uri);
        // Built from getFilePath. For example, .../cache/audio/ff_a.mp3 becomes
        // .../cache/audio/ff_a.mp3.part, and an empty path stays empty.
        return path.length() > 0 ? path + ".part" : "";
    }

    @Override
    public String generateFileName(String uri) {
        // The hex hash of the whole URI keeps URLs that end in the same file name apart. For
        // example, a hashCode of 255 gives the prefix ff_, and a negative hash gives eight hex
        // digits.
        return Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The count is written first so CREATOR knows how many records follow. The five fields of
        // each record must stay in this order for reading to work.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            out.writeInt(item.progress);
            // The state is stored by its enum name. A renamed or removed CacheState constant makes
            // valueOf throw when the file is read back.
            out.writeString(item.state.name());
            out.writeInt(item.complete ? 1 : 0);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // The listener is not part of the parcel, so a rebuilt map has none until setListener
            // is called.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.itemFor(in.readString());
                item.path = in.readString();
                item.progress = in.readInt();
                item.state = CacheItem.CacheState.valueOf(in.readString());
                item.complete = in.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
