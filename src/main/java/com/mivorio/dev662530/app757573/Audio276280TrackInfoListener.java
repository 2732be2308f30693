/*
 * Copies a fetched TrackInfo, or empty strings when it is null, into the owning Audio276280
 * activity's track-info fields, clears pendingTrackItem and pendingTask, and replaces dialog 3
 * with dialog 2.
 */
package com.mivorio.dev662530.app757573;

final class Audio276280TrackInfoListener implements TrackInfoListener
{
	final Audio276280	activity;
	final AudioItem	item;

	Audio276280TrackInfoListener(final Audio276280 audio, final AudioItem item)
	{
		activity = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		activity.removeDialog(3);

		activity.pendingTrackItem = null;

		activity.trackInfoTitle = item.title;
		// A null trackInfo gives empty strings, not nulls, for artist, album and year.
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.trackInfoScrollY = 0;

		activity.showingTrackInfo = true;
		activity.pendingTask = null;
		activity.showDialog(2);
	}
}
