package com.mivorio.dev662530.app757573;

final class Audio276260MetadataListener implements AudioLoader.Listener {
  final Audio276260 owner;
  final AudioItem   item;

  Audio276260MetadataListener(final Audio276260 audio276260,
                 final AudioItem   audioItem) {
    owner  = audio276260;
    item   = audioItem;
  }

  @Override
  public final void onResult(final LoadResult loadResult) {
    owner.showTrackInfo(item, loadResult);
  }

  @Override
  public final void onError(final String streamUrl,
                            final int errorCode) {
    // Only codes -3 and -1 keep the stream URL in lastFailedUrl. Every other code is dropped with
    // no effect.
    switch (errorCode) {
      case  -3:
      case  -1:
        owner.lastFailedUrl = streamUrl;
        break;
      default:
        break;
    }
  }
}
