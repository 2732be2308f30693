/*
 * Takes a file or asset lookup result for one item and stores it in the activity's track fields:
 * title and path come from the item, artist, album and genre from the result (or empty when it is
 * null), and the comment is emptied. It closes progress dialog 3, clears the pending item and
 * task, resets the scroll offset and shows dialog 2, which onPrepareDialog fills from those
 * fields.
 */
package com.mivorio.dev662530.app757573;

final class Audio276274TrackInfoListener implements TrackInfoListener {
    final Audio276274 activity;
    final AudioItem item;

    Audio276274TrackInfoListener(Audio276274 audio276274, AudioItem audioItem) {
        this.activity = audio276274;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.pendingTrackItem = null;
        activity.trackTitle = item.title;
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackGenre = trackInfo.genre;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        activity.trackComment = "";
        activity.trackUrl = item.uri;
        activity.trackInfoScrollY = 0;
        activity.trackInfoLoaded = true;
        activity.trackInfoTask = null;
        activity.showDialog(2);
    }
}
