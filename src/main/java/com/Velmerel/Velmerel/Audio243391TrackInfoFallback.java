/*
 * Runnable that fills the outer object's track info fields from one AudioItem alone and opens
 * dialog 2. It adds no looked-up artist, album, year or shoutcast text.
 */
package com.Velmerel.Velmerel;

final class Audio243391TrackInfoFallback implements Runnable {
   /**
    * Object whose dialogs and track info fields this runnable changes.
    */
   final Audio243391 outer;
   final AudioItem item;

   Audio243391TrackInfoFallback(Audio243391 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void run() {
      // Shows the dialog with only the item's title and description, leaving the other track
      // fields empty.
      this.outer.removeDialog(3);
      this.outer.hideRefreshAction();
      // The scroll position goes back to 0 before any new content is written.
      this.outer.trackInfoScrollY = 0;
      this.outer.trackInfoTitle = this.item.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      // Views are refreshed after every field is set, so none shows a value from an earlier track.
      this.outer.refreshAdapter();
      // showingTrackInfo is raised only after the adapter refresh, just before dialog 2 opens.
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
