package com.mivorio.dev662530.app757573;

/**
 * Stand-in for the ad network's settings (see AdManager): the banner sizes.
 */
public class AdSettings {
	public enum AdSizeTypes {
		BANNER
	}
}
