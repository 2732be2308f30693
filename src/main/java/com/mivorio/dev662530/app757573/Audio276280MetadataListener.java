package com.mivorio.dev662530.app757573;

final class Audio276280MetadataListener implements AudioLoader.Listener
{
	final Audio276280	activity;
	final AudioItem	item;

	Audio276280MetadataListener(final Audio276280 audio, final AudioItem item)
	{
		activity = audio;
		this.item = item;
	}

	@Override
	public final void onResult(final LoadResult result)
	{
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String streamUrl, final int errorCode)
	{
		// Codes -3 and -1 both record the stream URL as lastFailedUrl; other codes are ignored.
		switch (errorCode)
		{
			case -3:
			case -1:
				activity.lastFailedUrl = streamUrl;
				break;
			default:
				break;
		}
	}
}
