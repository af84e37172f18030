package com.mivorio.dev640835.app671516;

final class Audio197921$18 implements Runnable {

	final Audio197921 this$0;
	final AudioItem item;
	
	Audio197921$18(Audio197921 instance, AudioItem menuItem) {
		this$0 = instance;
		item = menuItem;		
	}

	@Override
	public final void run() {
		// Does the same as the TrackInfoListener callback but without track details. Here the
		// timer is rescheduled before the fields are filled.
		this$0.removeDialog(3);
		this$0.cancelTrackInfoHideTimer();
		this$0.scheduleTrackInfoHideTimer();
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.updateTrackInfoDialog();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
