package com.mivorio.dev640835.app671516;

/**
 * Closes dialog 3 and opens dialog 2 with the item's title and description. A null trackInfo
 * blanks the artist, album and year.
 */
final class Audio197917$17 implements TrackInfoListener {
    final Audio197917 outer;
    final AudioItem item;

    Audio197917$17(Audio197917 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audio197917.hideRefreshAction(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio197917.updateTrackInfoViews(this.outer);
        // Set before refreshTrackInfoViews, so the refresh runs with the flag already true.
        this.outer.showingTrackInfo = true;
        Audio197917.refreshTrackInfoViews(this.outer);
        this.outer.showDialog(2);
    }
}
