package com.mivorio.dev640835.app671516;

final class Audio197923$16 implements MetadataFetchTask.ExpansionListener {
	final Audio197923 outer;
	final AudioItem item;

	Audio197923$16(Audio197923 audio, AudioItem audioItem) {
		super();
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onError(String html, int i) {
		// Codes -3 and -1 keep the html in lastBadHtml. -2 and every other code are ignored.
		switch (i) {
		case -3:
		case -1:
			outer.lastBadHtml = html;
			break;
		case -2:
		default:
			break;
		}
	}

	@Override
	public final void onResult(ExpansionResult result) {
		Audio197923.access$3000(outer, item, result);
	}
}
