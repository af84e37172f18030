package com.mivorio.dev640835.app671516;

final class Audio197923$18 implements Runnable {
	final Audio197923 outer;
	final AudioItem item;

	Audio197923$18(Audio197923 audio, AudioItem audioItem) {
		super();
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Fallback with no track info: only the title and description come from the item, and
		// every other field is emptied.
		outer.removeDialog(3);
		Audio197923.access$5000(outer);
		Audio197923.access$5200(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio197923.access$4800(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
