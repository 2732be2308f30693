/*
 * Opens the Html76922 web page screen under Robolectric, mostly by tapping its title on the home
 * list, and checks what it loads, its refresh spinner, Back handling and how it routes tel: and
 * external links. Robolectric's WebView shadow records loads, reloads and history but runs no page
 * engine, so tests call the screen's WebViewClient callbacks directly where a real page would
 * trigger them. Every open ends by idling the main looper so work posted during setup has run
 * before any assertion. The home-tap helper is shared with Menu000Test.
 */
package com.mivorio.dev662530.app757573;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The web page screen, opened from the home list as a user would. */
@RunWith(RobolectricTestRunner.class)
public class Html76922Test {
    /**
     * The asset page the screen loads when no other page is asked for.
     */
    private static final String INDEX = "file:///android_asset/Html76922/index.html";

    /** Taps the screen's entry on the home list and starts what that asked for. */
    static Intent tapOnHome(String title) {
        Menu000 home = Robolectric.setupActivity(Menu000.class);
        ListView list = (ListView) home.findViewById(R.id.list);
        // Clicks every entry whose text equals the title; if none matches, nothing starts and the
        // returned intent is null.
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                // No row view is passed; the position doubles as the item id.
                list.performItemClick(null, i, i);
            }
        }
        // Returns the intent home asked to start without starting it; callers build the target
        // activity from it.
        return shadowOf(home).getNextStartedActivity();
    }

    private static Html76922 open(Intent intent) {
        Html76922 activity = Robolectric.buildActivity(Html76922.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Html76922 openFromHome() {
        return open(tapOnHome(RuntimeEnvironment.getApplication().getString(R.string.Html76922_activity_title)));
    }

    private static WebViewClient client(Html76922 activity) {
        return shadowOf(activity.webView).getWebViewClient();
    }

    @Test
    public void loadsItsPageWithItsTitle() {
        Html76922 activity = openFromHome();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.Html76922_activity_title), toolbar.getTitle().toString());
        assertEquals(INDEX, shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void navigationPageExtraOpensAnotherAssetPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Html76922.class)
                .putExtra("com.mivorio.dev662530.app757573.NAVIGATION_PAGE", "/about.html");
        Html76922 activity = open(intent);
        assertEquals("file:///android_asset/Html76922/about.html", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void refreshReloadsWithSpinnerWhileLoading() {
        Html76922 activity = openFromHome();
        WebView webView = activity.webView;
        // True means the refresh item was handled; the shadow then counts exactly one reload.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        // the page engine's part: the reload starts and finishes
        client(activity).onPageStarted(webView, INDEX, null);
        // The refresh item's action view stays expanded from page start until page finish.
        assertTrue(activity.refreshItem.isActionViewExpanded());
        client(activity).onPageFinished(webView, INDEX);
        assertFalse(activity.refreshItem.isActionViewExpanded());
    }

    private static void pressBack(Html76922 activity) {
        // Sends a full press, down then up, as the system delivers it, and idles afterwards so any
        // posted handling has run.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backWalksPageHistoryThenLeaves() {
        Html76922 activity = openFromHome();
        ShadowWebView web = shadowOf(activity.webView);
        // the page engine's part: a link inside the page was followed
        web.pushEntryToHistory(INDEX);
        web.pushEntryToHistory("file:///android_asset/Html76922/about.html");
        // The first Back steps back in the page history to the index page and keeps the screen
        // open; the second finds no history left and finishes it.
        pressBack(activity);
        assertEquals(INDEX, activity.webView.getUrl());
        assertFalse(activity.isFinishing());
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void telLinkOpensDialerOrSaysThereIsNone() {
        Html76922 activity = openFromHome();
        // True means the web view does not load the tel: URL itself; a DIAL intent for the same
        // URI is started instead.
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, "tel:+15550100"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100", dial.getDataString());

        // With activity checking on, starting an intent that nothing resolves fails, as on a
        // device without a dialer; the screen is expected to catch that and show the
        // dialer_not_available toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, "tel:+15550100"));
        assertEquals(activity.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void externalLinkGoesToTheBrowser() {
        Html76922 activity = openFromHome();
        // A link outside the assets goes to a VIEW intent, and the last loaded URL stays the index
        // page, so the web view itself did not navigate.
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, "https://example.com/"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/", view.getDataString());
        assertEquals(INDEX, shadowOf(activity.webView).getLastLoadedUrl());
    }
}
