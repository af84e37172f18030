/*
 * Drives every screen's setup from abstract hooks. onCreate calls the subclass's setContentView
 * and installs the toolbar when isToolbarEnabled. onPostCreate, which runs after the subclass's
 * onCreate, derives the toolbar colors and reports them through onToolbarSwatchReady. The options
 * menu can add Preferences and handles both it and Up. Up returns to the first resolvable parent
 * activity, reusing an instance already in the back stack.
 */
package com.mivorio.dev640835.app671516;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen. Subclasses supply their layout through the no-argument setContentView
 * hook; the toolbar in it becomes the action bar, and Up leads to the first class named by
 * getParentClassNamesArray that the manifest declares.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    protected Toolbar toolbar;

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract void setContentView();

    /**
     * Called once the toolbar's colors are known: the swatch color and a text color readable on
     * it. Both are -1 when there is no swatch, so the layout and theme colors stay.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before findViewById below. A layout without R.id.toolbar leaves toolbar
        // null and the screen without a support action bar.
        setContentView();

        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            ActionBar actionBar = getActionBar();
            if (actionBar != null && isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * The toolbar's colors are passed on once the screen's own onCreate has built its views.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int swatchColor = -1;
        int swatchTextColor = -1;
        Drawable background = toolbar != null ? toolbar.getBackground() : null;
        if (background instanceof ColorDrawable) {
            // Forcing the alpha byte to FF treats a translucent background as opaque, e.g.
            // 0x80336699 becomes 0xFF336699. A luminance above 0.5 picks black text, otherwise
            // white.
            swatchColor = ((ColorDrawable) background).getColor() | 0xFF000000;
            swatchTextColor = Color.luminance(swatchColor) > 0.5f ? Color.BLACK : Color.WHITE;
            if (getHandleCustomWindowColor()) {
                getWindow().setStatusBarColor(swatchColor);
            }
        }
        onToolbarSwatchReady(swatchColor, swatchTextColor);
    }

    public void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * The intent for the first parent class that the manifest declares, or null when none does.
     */
    Intent getParentIntent() {
        String[] parentClassNames = getParentClassNamesArray();
        if (parentClassNames != null) {
            for (String className : parentClassNames) {
                // resolveActivity gives null for a class the manifest doesn't declare, so listed
                // names missing from this build are skipped in order.
                Intent intent = new Intent().setClassName(this, className);
                if (getPackageManager().resolveActivity(intent, 0) != null) {
                    return intent;
                }
            }
        }
        return null;
    }

    /**
     * Adds the items the screens share to their options menu: Preferences when asked for.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addPreferences) {
        if (addPreferences) {
            menu.add(Menu.NONE, R.id.preferences, Menu.NONE, R.string.options_menu_preferences);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent parentIntent = getParentIntent();
            if (parentIntent != null) {
                // CLEAR_TOP with SINGLE_TOP brings back an existing parent instance and closes the
                // screens above it, instead of stacking a new copy.
                parentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(parentIntent);
            }
            // finish runs even without a parent intent, so Up with no resolvable parent just
            // closes this screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
