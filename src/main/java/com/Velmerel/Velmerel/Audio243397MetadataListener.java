/*
 * Links a MetadataFetchTask result to its Audio243397 owner and to the item captured when the
 * listener was made. Success and failure each lead to a single call or assignment.
 */
package com.Velmerel.Velmerel;

/**
 * Callback that displays the track information once it's available. 
 */
final class Audio243397MetadataListener implements MetadataFetchTask.LoadListener {
    final Audio243397 owner;
    final AudioItem item;

	Audio243397MetadataListener(Audio243397 audio243397, AudioItem audioItem) {
		this.owner = audio243397;
		this.item = audioItem;
	}

	@Override
	public final void onLoaded(ShoutcastInfo result) {
		// The result goes on as received, with no null check here.
		owner.onTrackInfoReady(item, result);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML on the owner as lastBadHtml; every
		// other code is ignored.
		switch (errorCode) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
