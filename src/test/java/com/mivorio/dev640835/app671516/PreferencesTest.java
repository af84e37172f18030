/*
 * Opens the preferences screen from home and checks the play-mode list preference: its summary
 * shows the label of the chosen entry, and PodcastPreferences.getDefaultPlayerType reads the saved
 * value back as a PlayerType. Up finishes the screen. A second test checks that the home options
 * menu's preferences item starts this screen.
 */
package com.mivorio.dev640835.app671516;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Test
    public void playModeIsShownChosenSavedAndReadBack() {
        PodcastPreferences screen = AppStart.open("Preferences", PodcastPreferences.class);
        assertEquals("Preferences", screen.getActionBar().getTitle().toString());

        PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // With nothing saved yet, the summary shows the "Stream" label and the getter returns
        // STREAM.
        assertEquals("Stream", playMode.getSummary().toString());
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayerType(screen));

        // setValue saves the choice, so the static getter, which reads through the context, sees
        // DOWNLOAD. The summary shows the entry's label rather than its stored value.
        playMode.setValue("DOWNLOAD");
        assertEquals("Download first", playMode.getSummary().toString());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayerType(screen));

        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void homeOptionsMenuOpensPreferences() {
        HomeActivity home = AppStart.home();
        Menu menu = new RoboMenu(home);
        // The menu must be filled by onCreateOptionsMenu before the item can be found by id.
        home.onCreateOptionsMenu(menu);
        home.onOptionsItemSelected(menu.findItem(R.id.preferences));
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), started.getComponent().getClassName());
    }
}
