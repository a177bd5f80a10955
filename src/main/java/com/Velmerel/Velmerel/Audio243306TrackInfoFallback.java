/*
 * Shows dialog 2 for an item without looked-up tags, after clearing dialog 3 and stopping the
 * refresh animation. It fills only the title and description into the activity's shared fields.
 */
package com.Velmerel.Velmerel;

final class Audio243306TrackInfoFallback
  implements Runnable
{
  final Audio243306 activity;
  final AudioItem item;

  Audio243306TrackInfoFallback(Audio243306 activity, AudioItem item)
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
    this.activity.removeDialog(3);
    // Stopped before the fields change, so the animation ends whichever path shows the dialog.
    this.activity.stopRefreshAnimation();
    this.activity.trackInfoScrollY = 0;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // Runs after all fields are set; showingTrackInfo is then raised before dialog 2 opens.
    this.activity.setupRecyclerAdapter();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
