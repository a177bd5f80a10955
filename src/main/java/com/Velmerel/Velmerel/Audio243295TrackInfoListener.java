/*
 * Fills the track-info fields of Audio243295 from the item's title and description plus any
 * TrackInfo result. It closes dialog 3, stops the refresh animation, rebuilds the adapter and then
 * shows dialog 2.
 */
package com.Velmerel.Velmerel;

final class Audio243295TrackInfoListener implements TrackInfoListener {

	final Audio243295 activity;
	final AudioItem item;
	
	Audio243295TrackInfoListener(final Audio243295 audio, AudioItem i) {
		activity = audio;
		item = i;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3); 
		activity.stopRefreshAnimation();
   	
		activity.trackInfoTitle = item.title;
			
		// A null trackInfo blanks artist, album and year instead of leaving the previous track's
		// values in place.
		if(trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		// The Shoutcast text is always blank on this path.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Every field is assigned before the list refreshes and the dialog opens.
		activity.setupRecyclerAdapter();	
   	
		activity.showingTrackInfo = true;
 		activity.trackInfoScrollY = 0;		
		activity.showDialog(2); 
	}
	
}
