package com.mivorio.dev640835.app671516;

final class Audio197919$18 implements Runnable
{
	final Audio197919 outer;

    final AudioItem item;

    Audio197919$18(Audio197919 audio, AudioItem audioitem)
    {
        super();
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Same as a null trackinfo result, except the track display is reset before the fields are
        // filled.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.resetTrackDisplay();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
