/*
 * Connects a MetadataFetchTask's outcome to an Audio243403 owner and the item captured at
 * construction. Loaded info goes to showTrackInfo, and certain failures keep their HTML on the
 * owner.
 */
package com.Velmerel.Velmerel;

/**
 * Callback that displays the track information once it's available. 
 */
final class Audio243403MetadataListener implements MetadataFetchTask.LoadListener {
    final Audio243403 owner;
    final AudioItem item;

	Audio243403MetadataListener(Audio243403 audio243403, AudioItem audioItem) {
		this.owner = audio243403;
		this.item = audioItem;
	}

	@Override
	public final void onLoaded(ShoutcastInfo result) {
		// Passed on as received, with no null check.
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML on the owner as lastBad7Html; every
		// other code is ignored.
		switch (errorCode) {
		case -3:
		case -1:
			owner.lastBad7Html = html;
			break;
		default:
			break;
		}
	}

}
