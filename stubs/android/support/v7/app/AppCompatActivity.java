/*
 * Stand-in for appcompat-v7's AppCompatActivity: the app calls ActionBar and AlertDialog through
 * members no published version has, so appcompat-v7 is stood in as a whole (a published
 * AppCompatActivity hands out the published ActionBar). This keeps only the members the app calls
 * and hands them on to android.app.
 */
package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        return actionBar == null ? null : new ActionBar(actionBar);
    }

    /**
     * Gives the framework FragmentManager, unlike the library, which returns the support one.
     */
    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    /** What a screen keeps across a configuration change; nothing unless it says. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
