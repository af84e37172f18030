package com.mivorio.dev640835.app671516;

final class Audio197920$17 implements TrackInfoListener {
    final Audio197920 activity;
    final AudioItem item;

    Audio197920$17(Audio197920 audio197920, AudioItem audioItem) {
        this.activity = audio197920;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the request cancelled before the info fields are filled.
        this.activity.removeDialog(3);
        this.activity.cancelTrackInfoRequest();
        this.activity.infoTitle = this.item.title;
        // A null trackInfo leaves artist, album and genre empty, not null.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoAvailable = true;
        // Pending track-info callbacks are removed before dialog 2 is shown.
        this.activity.removeTrackInfoCallbacks();
        this.activity.showDialog(2);
    }
}
