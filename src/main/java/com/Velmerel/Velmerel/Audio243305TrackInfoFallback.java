/*
 * Shows dialog 2 for an item when no tags were looked up, after clearing dialog 3 and the refresh
 * item. It resets the activity's shared trackInfo fields first.
 */
package com.Velmerel.Velmerel;

final class Audio243305TrackInfoFallback
  implements Runnable
{
  final Audio243305 activity;
  final AudioItem item;

  Audio243305TrackInfoFallback(Audio243305 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  /**
   * Opens dialog 2 with only the title and description of item; artist, album, year and stream
   * fields are blanked.
   */
  @Override
  public final void run()
  {
    // removeDialog discards the managed dialog 3, so it is built afresh if shown again.
    this.activity.removeDialog(3);
    this.activity.hideRefreshItem();
    this.activity.trackInfoScrollY = 0;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // The adapter is refreshed only after every field is set, and showingTrackInfo is raised
    // before dialog 2 opens.
    this.activity.refreshAdapter();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
