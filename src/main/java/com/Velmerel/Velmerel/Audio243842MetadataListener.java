/*
 * Passes the result of a MetadataFetchTask for one AudioItem back to its Audio243842 owner. A
 * loaded ShoutcastInfo goes with the item to showTrackInfo, and an error can at most replace the
 * owner's lastBadHtml with the given string.
 */
package com.Velmerel.Velmerel;

final class Audio243842MetadataListener implements MetadataFetchTask.LoadListener {

	final Audio243842 owner;
	final AudioItem item;

	Audio243842MetadataListener(final Audio243842 audio243842, final AudioItem audioItem) {
		this.owner = audio243842;
		this.item = audioItem;
	}

	@Override // com.Velmerel.Velmerel.MetadataFetchTask.LoadListener
	public final void onError(final String url, final int code) {
		switch (code) {
			default: {
				return;
			}
			// Only codes -1 and -3 keep the string in lastBadHtml; every other code is ignored and
			// leaves it unchanged.
			case -1:
			case -3: {
				this.owner.lastBadHtml = url;
				return;
			}
		}
	}

	@Override // com.Velmerel.Velmerel.MetadataFetchTask.LoadListener
	public final void onLoaded(final ShoutcastInfo si) {
		// The item captured at construction is passed along, so the result stays tied to the track
		// the listener was made for.
		this.owner.showTrackInfo(this.item, si);
	}
}
