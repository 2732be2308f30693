/*
 * Sends the outcome of a metadata load for one audio item to the Audio276256 screen; a result
 * reaches showTrackInfoDialog along with the item captured at construction.
 */
package com.mivorio.dev662530.app757573;

final class Audio276256MetadataListener implements AudioLoader.Listener {
	final Audio276256 owner;
	
	final AudioItem item;
	
	Audio276256MetadataListener(final Audio276256 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(LoadResult metadata) {
		// No null check is made on the metadata here.
		owner.showTrackInfoDialog(item, metadata);
	}

	@Override
	public final void onError(String streamUrl, int errorCode) {
		// Only codes -3 and -1 record the stream URL. Every other code is ignored.
		switch (errorCode) {
		case -3:
		case -1:
			owner.lastFailedUrl = streamUrl;
			break;
		default:
			break;
		}
	}
}
