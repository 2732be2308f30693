package com.mivorio.dev662530.app757573;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Opens links and store pages in other apps.
 */
public final class IntentUtils {
	/**
	 * The store this build is published in: "google", "amazon", or another store's link prefix.
	 */
	static final String STORE = "google";

	private IntentUtils() {
	}

	public static boolean isAmazonStore() {
		return STORE.equals("amazon");
	}

	public static boolean isAlternateStore() {
		return !isAmazonStore() && !STORE.equals("google");
	}

	/**
	 * @return the asin parameter of the sub-link, "" when it has none
	 */
	public static String getAmazonAppId(String sublink) {
		String id = Uri.parse("amzn://apps/" + sublink).getQueryParameter("asin");
		return (id == null) ? "" : id;
	}

	/**
	 * @return the alternate store's page for the sub-link's app id, "" when there is no id
	 */
	public static String getAlternateStoreLink(Context context, String sublink) {
		String id = Uri.parse("market://" + sublink).getQueryParameter("id");
		return (id == null) ? "" : STORE + id;
	}

	/**
	 * Views the store URI, or the web URL when no store app handles it.
	 */
	public static void openMarketLink(Context context, String marketUri, String webUrl) {
		try {
			openUrl(context, marketUri);
		} catch (ActivityNotFoundException e) {
			openUrl(context, webUrl);
		}
	}

	/**
	 * Views the URL in another app.
	 * @throws ActivityNotFoundException when no app handles it
	 */
	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * @return true for intent: links, which name the app that must handle them
	 */
	public static boolean shouldLaunchExternally(String url) {
		return url.startsWith("intent:");
	}

	/**
	 * Starts the intent an intent: link describes.
	 * @return false when the link is malformed or no app handles it
	 */
	public static boolean launchExternally(Activity activity, String url) {
		try {
			Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.setComponent(null);
			intent.setSelector(null);
			activity.startActivity(intent);
			return true;
		} catch (URISyntaxException | ActivityNotFoundException e) {
			return false;
		}
	}
}
