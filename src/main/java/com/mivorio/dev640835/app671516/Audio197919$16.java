package com.mivorio.dev640835.app671516;

/**
 * Bound to one AudioItem, so the result or error is reported against the item that was requested.
 */
final class Audio197919$16 implements ExpansionTask.ExpansionListener
{
	final Audio197919 outer;

    final AudioItem item;

    Audio197919$16(Audio197919 audio, AudioItem audioitem)
    {
        super();
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onResult(ExpansionResult exp)
    {
        // A successful expansion goes straight to showing the track info.
        outer.showTrackInfo(item, exp);
    }

    @Override
    public final void onError(String badHtml, int err)
    {
        // keep the most recently failed content for these error codes
        switch (err)
        {
            // Only these two codes keep the failed content in lastBadHtml; all others are dropped.
            case -1:
            case -3:
                outer.lastBadHtml = badHtml;
                break;
            default:
                break;
        }
    }
}
