package com.mivorio.dev640835.app671516;

final class Audio197921$17 implements TrackInfoListener {
	
	final Audio197921 this$0;
	final AudioItem item;
	
	Audio197921$17(Audio197921 instance, AudioItem menuItem) {
		this$0 = instance;
		item = menuItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		// Removes dialog 3 and restarts the hide timer before dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.cancelTrackInfoHideTimer();
		this$0.trackInfoTitle = item.title;
		// With null track info, artist, album and year are shown as empty strings.
		if (ti != null) {
			this$0.trackInfoArtist = ti.artist;
			this$0.trackInfoAlbum = ti.album;
			this$0.trackInfoYear = ti.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.updateTrackInfoDialog();
		this$0.showingTrackInfo = true;			
		this$0.scheduleTrackInfoHideTimer();
		this$0.showDialog(2);
	}
}
