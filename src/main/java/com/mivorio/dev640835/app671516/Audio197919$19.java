package com.mivorio.dev640835.app671516;

import android.widget.Toast;

final class Audio197919$19 implements Runnable
{
	final Audio197919 outer;

    Audio197919$19(Audio197919 audio)
    {
        super();
        outer = audio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Shows no info dialog, only a long toast (1 is Toast.LENGTH_LONG).
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
