package com.mivorio.dev640835.app671516;

final class Audio197930$18 implements Runnable {
    final Audio197930 owner;
    final AudioItem item;

    Audio197930$18(Audio197930 audio197930, AudioItem audioitem) {
        owner = audio197930;
        item = audioitem;
    }

    @Override
    public final void run() {
    	// This shows the item's own title and description, with the other fields empty.
    	owner.removeDialog(3);
    	owner.clearTrackInfo();
        // Here the state refresh runs before showingTrackInfo becomes true.
        owner.refreshTrackInfoState();        
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepareTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
