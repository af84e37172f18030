package com.mivorio.dev640835.app671516;

final class Audio197919$17 implements TrackInfoListener
{
	final Audio197919 outer;

    final AudioItem item;

    Audio197919$17(Audio197919 audio, AudioItem audioitem)
    {
        super();
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // if trackinfo == null, at least show what is possible with the information at hand
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        // Title and description always come from the item; only artist, album and year depend on
        // trackinfo.
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // All fields are set before updateTrackInfo so the display reflects them.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfo();
        outer.showingTrackInfo = true;
        outer.resetTrackDisplay();
        outer.showDialog(2);
    }
}
