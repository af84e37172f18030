package com.mivorio.dev640835.app671516;

final class Audio197924$17 implements ResultCallback {
    final Audio197924 activity;
    final AudioItem item;

    Audio197924$17(Audio197924 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onResult(TrackInfo trackInfo)
    {
        activity.removeDialog(3);

        Audio197924.access$5000(activity);

        // Display info if it's not empty
        activity.trackInfoTitle = item.title;
        // A null result still opens the info dialog, with artist, album and year set to empty
        // strings rather than null.
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        Audio197924.access$4800(activity);

        activity.showingTrackInfo = true;

        Audio197924.access$5200(activity);

        showDialogNow();
    }

    private void showDialogNow()
    {
        activity.showDialog(2);
    }
}
