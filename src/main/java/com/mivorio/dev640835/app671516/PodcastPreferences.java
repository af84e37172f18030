/*
 * Activity that shows the podcast settings screen: it puts a PodcastPreferencesFragment into its
 * content container, makes the layout's toolbar the app bar with an up arrow that closes the
 * screen, and calls ActivityTracker when it stops. The static helper lets other code read the
 * saved default play mode without opening this screen.
 */
package com.mivorio.dev640835.app671516;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Reads the string saved under "DEFAULT_PLAY_MODE" and turns it back into an enum with
     * valueOf. It falls back to STREAM when the key is missing. A stored string that names no
     * PlayerType constant makes valueOf throw IllegalArgumentException.
     */
    public static PlayerType getDefaultPlayerType(Context context) {
        PlayerType playerType = PlayerType.STREAM;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null) {
            playerType = PlayerType.valueOf(
                    preferences.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()));
        }

        return playerType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        // replace rather than add, so the container ends up holding only the newly created
        // preferences fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);  // Important : toolbar as App bar
        }

        // Stays null when no toolbar was found and the theme supplies no action bar, hence the
        // guard.
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.a();
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.b();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The up arrow closes this screen. The item is still passed to super, so its return value
        // is what gets reported.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Called after super.onStop, so the tracker sees the activity already stopped.
        ActivityTracker.onStopped(this);
    }
}
