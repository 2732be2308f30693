package com.mivorio.dev662530.app757573;

final class TrackInfoResultListener
	implements AudioLoader.Listener {
		final Audio276244 audio;
		final AudioItem item;
	
		TrackInfoResultListener(Audio276244 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
        public final void onResult(LoadResult result) {
			audio.showTrackInfo(this.item, result);
        }

		@Override
        public final void onError(String streamUrl, int errorCode) {
			// Only codes -1 and -3 store the stream URL on the audio object; 0, -2 and any other code
			// are ignored.
			switch(errorCode) {
				case 0:
				case -2:
        		default:
                    break;
            	case -1:
            	case -3:
            		audio.lastFailedUrl = streamUrl;
                    break;
        	}
            return;
        }
}
