package com.mivorio.dev640835.app671516;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a toast; 1 is Toast.LENGTH_LONG.
 */
final class Audio197918$19 implements Runnable {
    final Audio197918 outer;

    Audio197918$19(Audio197918 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
