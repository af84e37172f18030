package com.mivorio.dev640835.app671516;

/**
 * Fills the owner's track info fields from the fetched track info and shows the track info dialog.
 */
final class Audio197922$17
implements TrackInfoListener {
	private final AudioItem item;
	private final Audio197922 owner;

	Audio197922$17(final Audio197922 owner, final AudioItem item) {
		this.owner=owner;
		this.item=item;
	}
	
    @Override
    public final void onTrackInfo(final TrackInfo info) {
            this.owner.removeDialog(3);

            // Reset first so no field from the previous track stays behind. The shoutcast field is
            // always cleared here.
            Audio197922.resetTrackInfo(this.owner);

            // Title and description always come from the item, never from the fetched info.
            this.owner.trackInfoTitle=this.item.title;
            // A null info still shows the dialog, with empty strings rather than nulls.
            if (info!=null) {
                    this.owner.trackInfoArtist=info.artist;
                    this.owner.trackInfoAlbum=info.album;
                    this.owner.trackInfoYear=info.year;
            } else {
                    this.owner.trackInfoArtist="";
                    this.owner.trackInfoAlbum="";
                    this.owner.trackInfoYear="";
            }

            this.owner.trackInfoShoutcast="";
            this.owner.trackInfoDescription=this.item.description;

            Audio197922.prepareTrackInfo(this.owner);

            this.owner.showingTrackInfo=true;
            Audio197922.updateTrackInfoView(this.owner);

            this.owner.showDialog(2);
    }
}
