package com.mivorio.dev640835.app671516;

/**
 * Fallback that shows dialog 2 with only the item's title and description.
 */
final class Audio197918$18 implements Runnable {
    final Audio197918 outer;

    final AudioItem item;

    Audio197918$18(Audio197918 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio197918.hideProgressIndicator(this.outer);
        // Here the refresh runs before the fields are reset and before showingTrackInfo is set.
        Audio197918.refreshTrackInfoViews(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio197918.updateTrackInfoViews(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
