package com.Velmerel.Velmerel;

final class TrackInfoFallback implements Runnable {
	final Audio243396 audio;
	final AudioItem item;

	TrackInfoFallback(Audio243396 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Shows dialog 2 with only the item's title and description. Unlike TrackInfoReceiver,
	 * the scroll is reset before the fields are filled.
	 */
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.stopRefreshAnimation();
		audio.trackInfoScrollY = 0;
		audio.trackInfoTitle = item.title; 
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.setupAdapter();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
