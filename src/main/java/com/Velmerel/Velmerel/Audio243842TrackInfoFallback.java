/*
 * Runnable that shows dialog 2 of an Audio243842 for one item when no metadata is available, using
 * only the item's own title and description.
 */
package com.Velmerel.Velmerel;

final class Audio243842TrackInfoFallback implements Runnable {

	final Audio243842 owner;
	final AudioItem item;

	Audio243842TrackInfoFallback(final Audio243842 audio243842, final AudioItem audioItem) {
		this.owner = audio243842;
		this.item = audioItem;
	}

	/**
	 * Shows the track view with only the item's title and description; artist, album, year and
	 * Shoutcast text are always cleared.
	 */
	@Override // java.lang.Runnable
	public final void run() {
		this.owner.removeDialog(3);
		// The refresh action is hidden before any field changes, as on the listener path.
		this.owner.hideRefreshAction();
		this.owner.trackInfoScrollY = 0;
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		// setupAdapter runs after all trackInfo fields are set and before showingTrackInfo and
		// showDialog(2).
		this.owner.setupAdapter();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
