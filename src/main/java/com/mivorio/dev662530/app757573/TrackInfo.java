package com.mivorio.dev662530.app757573;

/**
 * The tags read from an audio file. A tag the file lacks is null.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String genre;
}
