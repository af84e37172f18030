package com.mivorio.dev640835.app671516;

import android.widget.Toast;

final class Audio197923$19 implements Runnable {
	final Audio197923 outer;

	Audio197923$19(Audio197923 audio) {
		super();
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
