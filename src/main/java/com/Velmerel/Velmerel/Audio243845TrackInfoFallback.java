/*
 * Runnable for an Audio243845 that opens dialog 2 for one item when no metadata is at hand, after
 * removing dialog 3 and hiding the refresh button.
 */
package com.Velmerel.Velmerel;

				final class Audio243845TrackInfoFallback implements Runnable {
				    final Audio243845 owner;
				    final AudioItem item;

				    Audio243845TrackInfoFallback(Audio243845 audio, AudioItem audioitem) {
				        owner = audio;
				        item = audioitem;
				    }

     /**
      * Shows only the item's title and description with the other fields blank. Here
      * the scroll reset runs before the fields are filled.
      */
     @Override
     public final void run() {
         owner.removeDialog(3);
         owner.hideRefreshButton();
         owner.trackInfoScrollY = 0;
         owner.trackInfoTitle = item.title;
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
         owner.trackInfoShoutcast = "";
         owner.trackInfoDescription = item.description;
         // refreshAdapter runs only once all trackInfo fields hold the new values, and
         // showDialog(2) comes after the flag is set.
         owner.refreshAdapter();
         owner.showingTrackInfo = true;
         owner.showDialog(2);
     }
  }
