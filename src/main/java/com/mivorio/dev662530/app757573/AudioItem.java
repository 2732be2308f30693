package com.mivorio.dev662530.app757573;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist. For an asset track the uri is the file name inside the playlist's
 * asset folder; for the other kinds it is the URL.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. Set from the track-type tokens of the resource arrays (see
     * Playlist.PlaylistExpander).
     */
    public enum TrackType {
        ASSET, REMOTE, LIVE;

        /** A live stream cannot be sought, set as a ringtone or downloaded. */
        public boolean isLiveStream() {
            return this == LIVE;
        }
    }

    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final String uri;
    public final TrackType source;

    AudioItem(String title, String description, String artist, String album, String year, String uri, TrackType source) {
        this.title = (title != null) ? title : "";
        this.description = (description != null) ? description : "";
        this.artist = (artist != null) ? artist : "";
        this.album = (album != null) ? album : "";
        this.year = (year != null) ? year : "";
        this.uri = (uri != null) ? uri : "";
        this.source = source;
    }

    /** Placeholder current track while the service is on another playlist. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", "", "", "", TrackType.ASSET);
    }

    /** True when the track is read from the app's assets. */
    public boolean isAsset() {
        return source == TrackType.ASSET;
    }

    /** True when the track may be put into the download cache. */
    public boolean isDownloadable() {
        return source == TrackType.REMOTE;
    }

    /** True when the track's URL is worth showing or sharing. */
    public boolean isRemote() {
        return source != TrackType.ASSET;
    }

    public boolean isSameAs(AudioItem other) {
        return (other != null) && (source == other.source) && uri.equals(other.uri);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return (a == b) || ((a != null) && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(uri);
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), TrackType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
