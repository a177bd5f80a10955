/*
 * Runnable that fills the owner's track info fields from a captured AudioItem alone and opens
 * dialog 2.
 */
package com.Velmerel.Velmerel;

/**
 * Shows the track info dialog with only the item's title and description. 
 */
final class Audio243397TrackInfoFallback implements Runnable {
    final Audio243397 owner;
    final AudioItem item;

	Audio243397TrackInfoFallback(Audio243397 audio243397, AudioItem audioItem) {
		this.owner = audio243397;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Progress is hidden before any field changes.
		owner.hideRefreshProgress();
		// The scroll is reset before the fields are filled here, and artist, album, year and shoutcast
		// are always empty on this path.
		owner.trackInfoScrollY = 0;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The playlist adapter is refreshed only after all six fields are set; showingTrackInfo
		// follows, then dialog 2.
		owner.refreshPlaylistAdapter();
    	owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
