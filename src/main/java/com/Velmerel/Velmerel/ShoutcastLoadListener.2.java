package com.Velmerel.Velmerel;

final class ShoutcastLoadListener implements MetadataTask.ResultListener {
	final Audio243396 audio;
	final AudioItem item;

	ShoutcastLoadListener(Audio243396 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo info) { audio.showTrackInfo(item, info); }

	/**
	 * Only error codes -3 and -1 keep the failing HTML on audio.lastBadHtml; other codes are
	 * ignored.
	 */
	@Override
	public final void onError(String badHtml, int errCode) { 
		switch (errCode) {
			case -3:
			case -1:
				audio.lastBadHtml = badHtml;
			break;
			
			default:
			break;
		}
	}
}
