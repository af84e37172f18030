/*
 * Fills MivorioActivity's hooks for a top-level screen: the toolbar is on, the status bar color is
 * left alone, there are no parent classes, Up is not shown, and the analytics type is "Dashboard".
 */
package com.mivorio.dev640835.app671516;

/**
 * Base of the home screen: it has the toolbar and no parent to go Up to.
 */
public abstract class DashboardActivity extends MivorioActivity {

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // An empty array rather than null, so getParentIntent loops over nothing and returns null.
        return new String[0];
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }
}
