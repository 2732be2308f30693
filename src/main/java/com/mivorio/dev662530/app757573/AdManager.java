package com.mivorio.dev662530.app757573;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this build: it shows no ads and keeps the
 * calls the screens make.
 */
public final class AdManager {
	private AdManager() {
	}

	public static void showAd(Activity activity, LinearLayout adLayout) {
	}

	public static void addAdView(Activity activity, LinearLayout adLayout, AdSettings.AdSizeTypes size) {
	}

	public static void refresh() {
	}

	public static void onInterstitialFinished() {
	}
}
