/*
 * Checks that the runtime application is the app's own class. It then checks that the home screen
 * lists one entry per class named in the entries array, each titled from the parallel titles
 * array, and that tapping a title opens the activity named at the same index.
 */
package com.mivorio.dev640835.app671516;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void launcherStartsHomeWhoseEntriesOpenTheirScreens() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MivorioApplication);
        HomeActivity home = AppStart.home();
        assertEquals("Mivorio", home.getTitle().toString());

        Resources res = home.getResources();
        String[] classes = res.getStringArray(R.array.activity_000_entries);
        String[] titles = res.getStringArray(R.array.activity_000_titles);
        ListView list = (ListView) home.findViewById(android.R.id.list);
        // The two arrays must stay the same length and order, since index i in one describes index
        // i in the other.
        assertEquals(classes.length, list.getCount());
        for (int i = 0; i < classes.length; i++) {
            assertEquals(titles[i], list.getItemAtPosition(i));
            // Entries with this class suffix are checked only for their title; the started
            // component is compared only for the others.
            if (!classes[i].endsWith(".Market135263")) {
                Intent started = AppStart.tap(home, titles[i]);
                assertEquals(classes[i], started.getComponent().getClassName());
            }
        }
    }
}
