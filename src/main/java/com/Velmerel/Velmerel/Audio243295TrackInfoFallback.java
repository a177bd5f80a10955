/*
 * Runnable that fills the track-info fields of Audio243295 from the AudioItem alone. It blanks
 * artist, album, year and Shoutcast text, refreshes the adapter and shows dialog 2.
 */
package com.Velmerel.Velmerel;

final class Audio243295TrackInfoFallback implements Runnable {

	final Audio243295 activity;
	final AudioItem item;
	
	Audio243295TrackInfoFallback(final Audio243295 audio, AudioItem i) {
		activity = audio;
		item = i;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopRefreshAnimation();
    	   
		// Resets the saved scroll position to 0 before the new content is shown.
		activity.trackInfoScrollY = 0;
    	   
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = ""; 
		activity.trackInfoDescription = item.description;
		activity.setupRecyclerAdapter();	
    	   
		activity.showingTrackInfo = true; 
		activity.showDialog(2);
	}
	
}
