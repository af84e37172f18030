package com.mivorio.dev640835.app671516;

/**
 * Shows the item's title and description with every fetched field empty. The view is refreshed
 * after the reset, before those fields are filled.
 */
final class Audio197922$18
implements Runnable {
	private final AudioItem item;
	private final Audio197922 owner;

	Audio197922$18(final Audio197922 owner, final AudioItem item) {
		this.owner=owner;
		this.item=item;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);

		Audio197922.resetTrackInfo(this.owner);
		Audio197922.updateTrackInfoView(this.owner);

		this.owner.trackInfoTitle=this.item.title;

		this.owner.trackInfoArtist="";
		this.owner.trackInfoAlbum="";
		this.owner.trackInfoYear="";
		this.owner.trackInfoShoutcast="";

		this.owner.trackInfoDescription=this.item.description;

		Audio197922.prepareTrackInfo(this.owner);

		this.owner.showingTrackInfo=true;
		this.owner.showDialog(2);
	}
}
