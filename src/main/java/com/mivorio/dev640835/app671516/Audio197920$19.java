package com.mivorio.dev640835.app671516;

import android.widget.Toast;

final class Audio197920$19 implements Runnable {
    final Audio197920 activity;

    Audio197920$19(Audio197920 audio197920) {
        this.activity = audio197920;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
