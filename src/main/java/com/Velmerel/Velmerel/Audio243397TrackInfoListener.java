/*
 * Track info callback for one item of an Audio243397 owner. It closes dialog 3, hides progress and
 * merges the result's artist, album and year with the item's title and description. It then
 * refreshes the playlist adapter and opens dialog 2.
 */
package com.Velmerel.Velmerel;

/**
 * Called once track info is collected. 
 */
final class Audio243397TrackInfoListener implements TrackInfoListener {
    final Audio243397 owner;
    final AudioItem item;

	Audio243397TrackInfoListener(Audio243397 audio243397, AudioItem audioItem) {
		this.owner = audio243397;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
    	owner.removeDialog(3);
		owner.hideRefreshProgress();
		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog: artist, album and year become empty strings, so
		// values from a previously shown track are not left behind.
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Shoutcast text is emptied on both branches.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshPlaylistAdapter();
    	owner.showingTrackInfo = true;
    	// Reset after the refresh, before dialog 2 opens.
    	owner.trackInfoScrollY = 0;
		owner.showDialog(2);
	}
}
