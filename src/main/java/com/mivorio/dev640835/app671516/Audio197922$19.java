package com.mivorio.dev640835.app671516;

import android.widget.Toast;

final class Audio197922$19
implements Runnable {
	private final Audio197922 owner;

	Audio197922$19(final Audio197922 owner) {
		this.owner=owner;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3 and shows a long toast instead of track info.
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
