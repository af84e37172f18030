package com.mivorio.dev640835.app671516;

import android.widget.Toast;

final class Audio197921$19 implements Runnable {
	
	final Audio197921 this$0;

	Audio197921$19(Audio197921 instance) {
		this$0 = instance;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3 and shows a long toast in its place.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
