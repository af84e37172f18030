/*
 * Opens the HTML screen the way the home entry does, then checks several things through the
 * shadowed WebView. It checks which asset page loads, and how its WebViewClient routes links by
 * scheme, either to other apps or back into the view. It checks the toast shown when nothing can
 * dial, and what the refresh, back and up actions do. openFromHome turns the tap's intent into a
 * fully set up activity, optionally naming a page.
 */
package com.mivorio.dev640835.app671516;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HtmlTest {
    /**
     * Page extras are appended directly to this base, so page names begin with a slash.
     */
    private static final String PAGES = "file:///android_asset/Html60429";

    /**
     * Passing null leaves the page extra unset, and the screen then falls back to index.html, as
     * the first test shows.
     */
    private Html60429 openFromHome(String page) {
        Intent intent = AppStart.tap(AppStart.home(), "About Mivorio");
        if (page != null) {
            intent.putExtra("com.mivorio.dev640835.app671516.NAVIGATION_PAGE", page);
        }
        // setup() drives the activity through create, start and resume to visible, so the web view
        // has loaded before any assertion runs.
        return AppStart.build(Html60429.class, intent).setup().get();
    }

    @Test
    public void opensTheDefaultPageOrTheNamedOne() {
        Html60429 screen = openFromHome(null);
        assertEquals("About Mivorio", screen.getTitle().toString());
        assertTrue(screen.webView instanceof NestedScrollWebView);
        assertEquals(PAGES + "/index.html", shadowOf(screen.webView).getLastLoadedUrl());

        screen = openFromHome("/about.html");
        assertEquals(PAGES + "/about.html", shadowOf(screen.webView).getLastLoadedUrl());
    }

    @Test
    public void linksAreRoutedByScheme() {
        Html60429 screen = openFromHome(null);
        WebView view = screen.webView;
        WebViewClient client = shadowOf(view).getWebViewClient();

        // Returning true means the screen handled the link itself; the link becomes a dial intent
        // carrying the same data.
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:+15550100"));
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100", dial.getDataString());

        // These schemes are handed to other apps as VIEW intents with the link unchanged.
        for (String url : new String[] {"mailto:info@example.com", "geo:0,0?q=Mivorio", "market://developer?id=Mivorio"}) {
            assertTrue(client.shouldOverrideUrlLoading(view, url));
            Intent started = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(url, started.getDataString());
        }

        // The store's web details link is rewritten to the market scheme, keeping its id query.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://play.google.com/store/apps/details?id=x.y"));
        assertEquals("market://details?id=x.y", shadowOf(screen).getNextStartedActivity().getDataString());

        // Pages under the asset folder are loaded back into the same view; another asset path
        // returns false, which leaves the WebView to load it itself.
        assertTrue(client.shouldOverrideUrlLoading(view, PAGES + "/about.html"));
        assertEquals(PAGES + "/about.html", shadowOf(view).getLastLoadedUrl());
        assertFalse(client.shouldOverrideUrlLoading(view, "file:///android_asset/webkit/"));
    }

    @Test
    public void noDialerShowsAToast() {
        Html60429 screen = openFromHome(null);
        // With activity checking on, starting an intent that nothing resolves fails, and the
        // screen reports the failure with a toast while still returning true.
        shadowOf(screen.getApplication()).checkActivities(true);
        WebView view = screen.webView;
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "tel:+15550100"));
        assertEquals("No dialer is available.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshReloadsBackWalksHistoryAndUpGoesHome() {
        Html60429 screen = openFromHome(null);
        ShadowWebView web = shadowOf(screen.webView);

        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
        assertEquals(1, web.getReloadInvocations());

        // History has to be reported before back goes into the page history instead of leaving the
        // screen.
        web.setCanGoBack(true);
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, web.getGoBackInvocations());

        // Up starts HomeActivity and finishes this screen.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
