package com.mivorio.dev640835.app671516;

final class Audio197924$18 implements Runnable {
    final Audio197924 activity;
    final AudioItem item;

    Audio197924$18(Audio197924 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run()
    {
        activity.removeDialog(3);

        Audio197924.access$5000(activity);
        Audio197924.access$5200(activity);

        // Display info with no additional info
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        Audio197924.access$4800(activity);

        activity.showingTrackInfo = true;

        activity.showDialog(2);
    }
}
