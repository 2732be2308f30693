package com.mivorio.dev662530.app757573;

/**
 * Holds the listener of the live-stream status lookup (TrackInfoFetchTask does the loading).
 */
public final class AudioLoader {

    private AudioLoader() {
    }

    /**
     * Called on the main thread. A failed lookup first calls onError with the stream's URL and a
     * code, then onResult with LoadResult.empty(). Codes: -1 the page is not a status page, -2 the
     * server could not be reached, -3 the server has no status page (HTTP error). -1 and -3 will
     * fail again, so owners remember the URL and do not ask for it again.
     */
    public interface Listener {
        void onResult(LoadResult result);

        void onError(String streamUrl, int errorCode);
    }
}
