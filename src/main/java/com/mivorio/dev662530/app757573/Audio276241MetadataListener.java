/*
 * Passes the metadata load outcome for one audio item to Audio276241: a result goes to
 * showTrackInfo with the captured item, and codes -3 and -1 store the stream URL in lastFailedUrl.
 */
package com.mivorio.dev662530.app757573;

final class Audio276241MetadataListener implements AudioLoader.Listener {
  final Audio276241 owner;
  final AudioItem item;

  Audio276241MetadataListener(Audio276241 audio276241, AudioItem audioitem)
  {
    owner = audio276241;
    item = audioitem;
  }

  @Override
  public final void onResult(LoadResult trackmetadata)
  {
    owner.showTrackInfo(item, trackmetadata);
  }

  @Override
  public final void onError(String streamUrl, int errorCode)
  {
    switch (errorCode)
    {
    default:
      return;

    case -3: 
    case -1: 
      owner.lastFailedUrl = streamUrl;
      return;
    }
  }
}
