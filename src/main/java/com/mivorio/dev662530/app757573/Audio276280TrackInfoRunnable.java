package com.mivorio.dev662530.app757573;

final class Audio276280TrackInfoRunnable implements Runnable
{
	final Audio276280	activity;
	final AudioItem	item;

	Audio276280TrackInfoRunnable(final Audio276280 audio, final AudioItem item)
	{
		activity = audio;
		this.item = item;
	}

	/**
	 * Same dialog swap as Audio276280TrackInfoListener but with no track details: only the title and description
	 * come from item.
	 */
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.pendingTrackItem = null;

		activity.pendingTask = null;

		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.trackInfoScrollY = 0;

		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
