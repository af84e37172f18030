package com.mivorio.dev640835.app671516;

final class Audio197930$17 implements ResultCallback {
    final Audio197930 owner;
    final AudioItem item;

    Audio197930$17(Audio197930 audio197930, AudioItem audioitem) {
        owner = audio197930;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
    	// Dialog 3 is removed before dialog 2 is shown.
    	owner.removeDialog(3);
    	owner.clearTrackInfo();
    	owner.trackInfoTitle = item.title;
    	boolean flag;
    	// Null track info leaves artist, album and year as empty strings rather than null.
    	if(trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        
        // All fields must be assigned before prepareTrackInfo runs. showingTrackInfo must also be
        // set before refreshTrackInfoState.
        owner.prepareTrackInfo();
        
        flag = true;
        owner.showingTrackInfo = flag;
        owner.refreshTrackInfoState();
        owner.showDialog(2);
    }
}
