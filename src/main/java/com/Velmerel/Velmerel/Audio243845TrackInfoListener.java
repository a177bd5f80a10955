/*
 * Callback for one AudioItem's TrackInfo lookup on an Audio243845. It hides the refresh button and
 * fills the owner's trackInfo fields from the item and the result, blanking the Shoutcast text,
 * then refreshes the adapter and shows dialog 2.
 */
package com.Velmerel.Velmerel;

				final class Audio243845TrackInfoListener
				    implements TrackInfoListener {
						    final Audio243845 owner;
						    final AudioItem item;
						    
						    Audio243845TrackInfoListener(Audio243845 audio, AudioItem audioitem) {
						        owner = audio;
						        item = audioitem;
						    }

/**
 * Dialog 3 is removed before dialog 2 is shown. Null track info blanks artist, album and year
 * instead of leaving earlier values.
 */
@Override
public final void onTrackInfo(TrackInfo trackinfo) {
     owner.removeDialog(3);
     owner.hideRefreshButton();
     owner.trackInfoTitle = item.title;
     if(trackinfo != null) {
         owner.trackInfoArtist = trackinfo.artist;
         owner.trackInfoAlbum = trackinfo.album;
         owner.trackInfoYear = trackinfo.year;
     } else {
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
     }
     owner.trackInfoShoutcast = "";
     owner.trackInfoDescription = item.description;
     owner.refreshAdapter();
     owner.showingTrackInfo = true;
     // The scroll offset is reset last, after the flag, unlike the fallback, which resets it
     // before filling the fields.
     owner.trackInfoScrollY = 0;
     owner.showDialog(2);
 }

}
