/*
 * Track info callback for one item of an Audio243832 owner that combines the lookup result with
 * the item and opens dialog 2.
 */
package com.Velmerel.Velmerel;

final class Audio243832TrackInfoListener implements TrackInfoListener {
	Audio243832TrackInfoListener(Audio243832 audio, AudioItem audioitem) {
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Title and description always come from the item. A null trackinfo still shows dialog 2,
		// with artist, album and year set to empty strings, not null.
		owner.removeDialog(3);
		owner.stopRefreshAnimation();
		owner.trackInfoTitle = item.title;
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Shoutcast is emptied on both branches.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Called once the fields are set; the scroll reset follows, just before dialog 2.
		owner.setupRecyclerAdapter();
		owner.showingTrackInfo = true;
		owner.trackInfoScrollY = 0;
		owner.showDialog(2);
	}

	final Audio243832 owner;
	final AudioItem item;
}
