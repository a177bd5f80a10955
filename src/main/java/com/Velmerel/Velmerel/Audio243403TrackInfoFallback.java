/*
 * Runnable that fills the owner's track info fields from one captured AudioItem and opens dialog
 * 2, with no looked-up data.
 */
package com.Velmerel.Velmerel;

/**
 * Shows the track info dialog with only the item's title and description. 
 */
final class Audio243403TrackInfoFallback implements Runnable {
    final Audio243403 owner;
    final AudioItem item;

	Audio243403TrackInfoFallback(Audio243403 audio243403, AudioItem audioItem) {
		this.owner = audio243403;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// The refresh animation stops before any field changes.
		owner.stopRefreshAnimation();
		// The scroll position is reset before the fields are filled here, and artist, album, year and shoutcast
		// are always empty on this path.
		owner.trackInfoScrollY = 0;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The track list is refreshed only once all six fields are set, and showingTrackInfo is
		// raised after it, before dialog 2.
		owner.refreshTrackList();
    	owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
