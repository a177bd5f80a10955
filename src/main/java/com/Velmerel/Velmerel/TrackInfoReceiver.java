/*
 * Receives track info for one item and shows it in dialog 2 on audio. The title and description
 * come from the item, and artist, album and year come from the received info.
 */
package com.Velmerel.Velmerel;

final class TrackInfoReceiver implements TrackInfoListener {
	final Audio243396 audio;
	final AudioItem item;

	TrackInfoReceiver(Audio243396 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.stopRefreshAnimation();
		audio.trackInfoTitle = item.title; 
		// With no info received, artist, album and year become empty strings.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.setupAdapter();
		audio.showingTrackInfo = true;
		// Scroll is reset after the adapter is set up, just before dialog 2 is shown.
		audio.trackInfoScrollY = 0;
		audio.showDialog(2);
	}
}
