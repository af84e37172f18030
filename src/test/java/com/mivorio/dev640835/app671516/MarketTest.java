/*
 * Checks the home screen's "More apps" entry in three cases. By default it opens the developer's
 * store link. When only a browser resolves, the web form of that link opens instead. When
 * IntentUtils.market is set to another store value, nothing starts and a toast is shown.
 * IntentUtils.market is static and is reset after each test.
 */
package com.mivorio.dev640835.app671516;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MarketTest {

    @After
    public void resetMarket() {
        // The field is static, so it is cleared after every test to keep one test's store choice
        // from reaching the next.
        IntentUtils.market = null;
    }

    @Test
    public void storeEntryOpensTheStoreLink() {
        Intent started = AppStart.tap(AppStart.home(), "More apps");
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://developer?id=Mivorio", started.getDataString());
    }

    @Test
    public void withoutAStoreAppTheWebLinkOpens() {
        Application app = RuntimeEnvironment.getApplication();
        // With activity checking on, an intent that nothing resolves fails. Only the web link gets
        // a resolving browser here, so the store link fails and the web fallback is used.
        shadowOf(app).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        Intent web = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://play.google.com/store/apps/developer?id=Mivorio"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);

        Intent started = AppStart.tap(AppStart.home(), "More apps");
        assertEquals("http://play.google.com/store/apps/developer?id=Mivorio", started.getDataString());
    }

    @Test
    public void amazonLinkWithoutAnAppIdShowsAToast() {
        IntentUtils.market = "amazon";
        HomeActivity home = AppStart.home();
        Intent started = AppStart.tap(home, "More apps");
        // A null intent means no activity was started at all, and the only visible result is the
        // toast.
        assertNull(started);
        assertEquals("Unable to open the store link.", ShadowToast.getTextOfLatestToast());
    }
}
