package com.mivorio.dev640835.app671516;

final class Audio197921$16 implements MetadataFetchTask.ExpansionListener {
	
	final Audio197921 this$0;
	final AudioItem item;
	
	Audio197921$16(Audio197921 instance, AudioItem fetchItem) {
		this$0 = instance;
		item = fetchItem;
	}
	
	@Override
	public final void onExpanded(ExpansionResult xr) {
		// Forwards the expansion result to fetchTrackInfo() for this item.
		this$0.fetchTrackInfo(item, xr);
	}
	
	@Override
	public final void onExpansionError(String badHtml, int errCode) {
		// Only codes -3 and -1 keep the returned HTML in lastBadHtml. Any other code is ignored.
		switch (errCode) {
		case -3:
		case -1:
			this$0.lastBadHtml = badHtml;
			break;
		default:
			break;
		}
	}
}
