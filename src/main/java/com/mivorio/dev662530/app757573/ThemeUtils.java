package com.mivorio.dev662530.app757573;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colors of the current theme and of the toolbar theme, for tinting the player controls.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/**
	 * @return the color a theme attribute (e.g. R.attr.colorPrimary) resolves to, 0 if none
	 */
	public static int getAttrColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			return value.data;
		}
		return ContextCompat.getColor(context, value.resourceId);
	}

	/**
	 * @return the resource id a theme attribute (e.g. R.attr.toolbar_theme) points to, 0 if none
	 */
	public static int getAttrResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
	}

	/**
	 * @return colorPrimary as seen through the given theme overlay
	 */
	public static int getPrimaryColor(Context context, int themeResId) {
		return getAttrColor(new ContextThemeWrapper(context, themeResId), R.attr.colorPrimary);
	}

	/**
	 * @return black on light colors, white on dark ones
	 */
	public static int getContrastColor(int color) {
		return ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE;
	}

	/**
	 * @return the active color dimmed halfway towards the background color
	 */
	public static int getInactiveColor(int backgroundColor, int activeColor) {
		return ColorUtils.blendARGB(activeColor, backgroundColor, 0.5f);
	}
}
