package com.mivorio.dev640835.app671516;

import android.widget.Toast;

final class Audio197930$19 implements Runnable
{
    final Audio197930 owner;

    Audio197930$19(Audio197930 audio197930)
    {
        owner = audio197930;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
