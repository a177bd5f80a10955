/*
 * Runnable that fills the track-info fields of Audio243299 from the AudioItem alone. It blanks
 * artist, album, year and Shoutcast text, refreshes the playlist adapter and shows dialog 2.
 */
package com.Velmerel.Velmerel;

final class Audio243299TrackInfoFallback implements Runnable {

	final Audio243299 activity;
	final AudioItem item;
	
	Audio243299TrackInfoFallback(final Audio243299 audio, AudioItem i) {
		activity = audio;
		item = i;
	}
	
	@Override
	public final void run() {
       	activity.removeDialog(3);
       	activity.stopRefreshSpinner();
    	   
    	// Resets the saved scroll position to 0 before the new content is shown.
    	activity.trackInfoScrollY = 0;
    	   
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = ""; 
		activity.trackInfoDescription = item.description;
		activity.refreshPlaylistAdapter();	
    	   
		activity.showingTrackInfo = true; 
       	activity.showDialog(2);
	}
	
}
