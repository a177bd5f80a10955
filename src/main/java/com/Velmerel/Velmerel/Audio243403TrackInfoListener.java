/*
 * Track info callback for one item of an Audio243403 owner. It closes dialog 3, stops the refresh
 * animation and merges the result's artist, album and year with the item's title and description.
 * It then refreshes the track list and opens dialog 2.
 */
package com.Velmerel.Velmerel;

/**
 * Called once track info is collected. 
 */
final class Audio243403TrackInfoListener implements TrackInfoListener {
    final Audio243403 owner;
    final AudioItem item;

	Audio243403TrackInfoListener(Audio243403 audio243403, AudioItem audioItem) {
		this.owner = audio243403;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
    	owner.removeDialog(3);
		owner.stopRefreshAnimation();
		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog: artist, album and year become empty strings, so
		// values from a previously shown track are not carried over.
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Emptied on both branches.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackList();
    	owner.showingTrackInfo = true;
    	// Reset after the refresh and before dialog 2.
    	owner.trackInfoScrollY = 0;
		owner.showDialog(2);
	}
}
