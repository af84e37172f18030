package com.mivorio.dev640835.app671516;

final class Audio197930$16 implements MetadataFetchTask.TaskListener {
    final Audio197930 owner;
    final AudioItem item;

    Audio197930$16(Audio197930 audio197930, AudioItem audioitem) {
        owner = audio197930;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackResult trackresult) {
        owner.showTrackInfo(item, trackresult);
    }

    @Override
    public final void onError(String s, int i) {
    	// Only codes -3 and -1 keep the text in lastBadHtml. All other codes are ignored.
    	switch (i) {
            case -3:
            case -1:
            	owner.lastBadHtml = s;
            	break;
    		default:
            	break;
        }
    }
}
