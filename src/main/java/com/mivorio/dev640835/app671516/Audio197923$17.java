package com.mivorio.dev640835.app671516;

final class Audio197923$17 implements TrackInfoListener {
	final Audio197923 outer;
	final AudioItem item;

	Audio197923$17(Audio197923 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		Audio197923.access$5000(outer);
		outer.trackInfoTitle = item.title;
		// A null info still shows the dialog, with empty artist, album and year.
		if (info == null) {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		} else {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		// The Shoutcast field is always cleared on this path.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio197923.access$4800(outer);
		outer.showingTrackInfo = true;
		Audio197923.access$5200(outer);
		outer.showDialog(2);
	}
}
