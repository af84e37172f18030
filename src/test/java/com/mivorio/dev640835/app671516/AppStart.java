/*
 * Test helpers that reach screens the way a user does. home() builds HomeActivity from the
 * package's launcher intent. tap() clicks a home list entry by its title and returns the intent
 * Robolectric recorded as started. build() checks that the intent names the expected activity
 * before building it. open() chains all three and runs the activity through setup().
 */
package com.mivorio.dev640835.app671516;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as a launcher does and opens its screens from the home screen, as a user taps
 * them.
 */
final class AppStart {

    private AppStart() {
    }

    /** The home screen, built from the manifest's launcher intent. */
    static HomeActivity home() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Fails here if the manifest declares no launcher activity, since
        // getLaunchIntentForPackage then returns null.
        assertNotNull(launch);
        return Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
    }

    /** Taps the home entry with this title; returns the intent that the tap started. */
    static Intent tap(HomeActivity home, String title) {
        ListView list = (ListView) home.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // Matches by equals against the list item itself, so the home list's items must be the
            // title strings.
            if (title.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
                // Only the first entry with a matching title is tapped.
                return shadowOf(home).getNextStartedActivity();
            }
        }
        throw new AssertionError("No home entry " + title);
    }

    /** Opens the screen a started intent names, as the system would. */
    static <T extends Activity> ActivityController<T> build(Class<T> screen, Intent intent) {
        assertNotNull(intent);
        // Stops a tap that opened a different screen, and reports the class that was actually
        // started.
        if (!screen.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("Started " + intent.getComponent().getClassName());
        }
        return Robolectric.buildActivity(screen, intent);
    }

    /** Opens the screen with this title from the home screen. */
    static <T extends Activity> T open(String title, Class<T> screen) {
        return build(screen, tap(home(), title)).setup().get();
    }
}
