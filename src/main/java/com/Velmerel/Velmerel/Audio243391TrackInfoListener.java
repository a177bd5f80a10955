/*
 * Callback that takes a TrackInfo result for one AudioItem and copies it into the outer object's
 * track info fields, then refreshes the adapter and opens dialog 2. Title and description always
 * come from the item, not from the result.
 */
package com.Velmerel.Velmerel;

final class Audio243391TrackInfoListener implements TrackInfoListener {
   final Audio243391 outer;
   final AudioItem item;

   Audio243391TrackInfoListener(Audio243391 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Removes dialog 3 and stops the refresh animation before new values are filled in.
      this.outer.removeDialog(3);
      this.outer.hideRefreshAction();
      this.outer.trackInfoTitle = this.item.title;
      // A null result still shows the dialog, with artist, album and year empty and only the
      // item's title and description.
      if(info != null) {
         this.outer.trackInfoArtist = info.artist;
         this.outer.trackInfoAlbum = info.album;
         this.outer.trackInfoYear = info.year;
      } else {
         this.outer.trackInfoArtist = "";
         this.outer.trackInfoAlbum = "";
         this.outer.trackInfoYear = "";
      }

      // The shoutcast text is cleared on this path whatever the result holds.
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.refreshAdapter();
      this.outer.showingTrackInfo = true;
      // Here the scroll reset comes after the fields and the refresh, unlike the fallback, but
      // still before dialog 2 opens.
      this.outer.trackInfoScrollY = 0;
      this.outer.showDialog(2);
   }
}
