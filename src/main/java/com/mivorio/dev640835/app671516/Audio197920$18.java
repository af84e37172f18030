package com.mivorio.dev640835.app671516;

final class Audio197920$18 implements Runnable {
    final Audio197920 activity;
    final AudioItem item;

    Audio197920$18(Audio197920 audio197920, AudioItem audioItem) {
        this.activity = audio197920;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // This does the same steps as a null onTrackInfo, except that callbacks are removed before
        // the fields are set. Only title and description get values.
        this.activity.removeDialog(3);
        this.activity.cancelTrackInfoRequest();
        this.activity.removeTrackInfoCallbacks();
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoAvailable = true;
        this.activity.showDialog(2);
    }
}
