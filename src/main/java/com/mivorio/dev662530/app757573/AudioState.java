package com.mivorio.dev662530.app757573;

/**
 * Part of the ad stand-in (see AdManager): the playback states an interstitial waits for.
 */
public final class AudioState {
	public static final int IDLE = 0;
	public static final int PLAYING = 1;
	public static final int PAUSED = 2;
	public static final int STOPPED = 3;

	private AudioState() {
	}
}
