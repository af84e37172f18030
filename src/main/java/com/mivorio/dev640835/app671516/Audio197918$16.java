package com.mivorio.dev640835.app671516;

/**
 * Passes expansion results to the activity. On error codes -1 and -3 the returned HTML is kept in
 * lastBadHtml; other codes are ignored.
 */
final class Audio197918$16 implements StreamExpander.ExpansionListener {
    final Audio197918 outer;
    final AudioItem item;

    Audio197918$16(Audio197918 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onExpanded(ExpansionResult result) {
        this.outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                this.outer.lastBadHtml = html;
        }
    }
}
