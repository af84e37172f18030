/*
 * Stand-in for appcompat-v7's ActionBar: the app calls it through members no published version
 * has. It hands on to the framework's action bar. a() and b() have no evident meaning; both show
 * the bar.
 */
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void a() {
        actionBar.show();
    }

    public void b() {
        actionBar.show();
    }

    /** Shows or hides the home icon. */
    public void c(boolean showHome) {
        actionBar.setDisplayShowHomeEnabled(showHome);
    }

    /** Shows the home button as Up. */
    public void a(boolean homeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    /** Lets the home button be tapped. */
    public void b(boolean enabled) {
        actionBar.setHomeButtonEnabled(enabled);
    }

    public void a(int titleResId) {
        actionBar.setTitle(titleResId);
    }
}
