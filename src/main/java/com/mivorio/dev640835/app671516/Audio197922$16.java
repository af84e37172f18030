package com.mivorio.dev640835.app671516;

/**
 * Listens for a metadata fetch for one item. On success it shows track info; on codes -3 and -1 it
 * keeps the response text on the owner.
 */
final class Audio197922$16
implements MetadataFetchTask.TaskListener {
	private final AudioItem item;
	private final Audio197922 owner;

	Audio197922$16(final Audio197922 owner, final AudioItem item) {
		this.owner=owner;
		this.item=item;
	}
	
	@Override
    public final void onSuccess(final ExpansionResult result) {
		Audio197922.showTrackInfo(this.owner, this.item, result);
	}
	
	@Override
    public final void onFailure(final String html, final int reason) {
            // Keep the response text for these failure codes
            switch (reason) {
                    case -3:
                    case -1:
                            owner.lastBadHtml=html;
                            break;

                    default:
                            break;
            }

	}   		
}
