package com.mivorio.dev662530.app757573;

import android.content.Context;

/**
 * Names of the app's screens, as listed on the home screen (Menu000).
 */
public final class DefaultNames {
	private DefaultNames() {
	}

	/**
	 * @return the title of the home list entry at index, or the app name for -1
	 */
	public static String getName(Context context, int index) {
		String[] screens = context.getResources().getStringArray(R.array.menu_000_screens);
		if (index < 0 || index >= screens.length) {
			return context.getString(R.string.app_name);
		}
		return Menu000.screenTitle(context, screens[index]);
	}

	/**
	 * @return the index of the calling screen in the home list, -1 if it is not listed
	 */
	public static int getNavigationIndex(Context context) {
		String[] screens = context.getResources().getStringArray(R.array.menu_000_screens);
		for (int i = 0; i < screens.length; i++) {
			if (context.getClass().getSimpleName().equals(screens[i])) {
				return i;
			}
		}
		return -1;
	}
}
