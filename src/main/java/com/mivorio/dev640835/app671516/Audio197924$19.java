package com.mivorio.dev640835.app671516;

import android.widget.Toast;

final class Audio197924$19 implements Runnable {
    final Audio197924 activity;

    Audio197924$19(Audio197924 activity) {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        // Closes dialog 3 and shows a toast instead of the info dialog.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
