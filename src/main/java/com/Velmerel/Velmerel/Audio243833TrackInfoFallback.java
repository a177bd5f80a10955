package com.Velmerel.Velmerel;

/**
 * Runnable that opens dialog 2 on an Audio243833 owner from the captured item alone, after
 * stopping the refresh animation and closing dialog 3.
 */
final class Audio243833TrackInfoFallback implements Runnable {
	Audio243833TrackInfoFallback(Audio243833 audio, AudioItem audioitem) {
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void run() {
		// Shows dialog 2 with only the item's title and description filled in. The other fields
		// are set to empty strings.
		owner.removeDialog(3);
		owner.stopRefreshAnimation();
		owner.trackInfoScrollY = 0;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Called after all six fields are set and before showingTrackInfo is raised.
		owner.refreshAdapter();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio243833 owner;
	final AudioItem item;
}
