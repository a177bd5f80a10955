/*
 * Callback for the TrackInfo lookup of one AudioItem on an Audio243843: it closes dialog 3 and
 * stops the refresh animation, then copies title and description from the item and artist, album
 * and year from the result, refreshes the playlist view and opens dialog 2.
 */
package com.Velmerel.Velmerel;

final class Audio243843TrackInfoListener implements TrackInfoListener {

	final AudioItem item;
	final Audio243843 owner;

	Audio243843TrackInfoListener(final Audio243843 audio243843, final AudioItem audioItem) {
		this.owner = audio243843;
		this.item = audioItem;
	}

	@Override // com.Velmerel.Velmerel.TrackInfoListener
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		this.owner.stopRefreshAnimation();
		this.owner.trackInfoTitle = this.item.title;
		// A null TrackInfo clears artist, album and year to empty strings, so values from a
		// previous track never remain.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// Shoutcast text is always cleared here; only title and description come from the item.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.refreshPlaylistView();
		this.owner.showingTrackInfo = true;
		// The scroll offset is reset only after the flag is set, just before the dialog opens.
		this.owner.trackInfoScrollY = 0;
		this.owner.showDialog(2);
	}
}
