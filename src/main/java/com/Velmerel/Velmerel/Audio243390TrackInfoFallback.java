/*
 * Runnable that shows the activity's track-info dialog for an item without a tag lookup.
 */
package com.Velmerel.Velmerel;

/**
 * Fallback that shows dialog 2 with only the item's title and description; artist, album, year and
 * Shoutcast text are all blanked.
 */
final class Audio243390TrackInfoFallback
  implements Runnable
{
  final Audio243390 activity;
  final AudioItem item;
  
  Audio243390TrackInfoFallback(Audio243390 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Stopped before the fields change, so the animation ends on this path too.
    this.activity.stopRefreshAnimation();
    // Reset to 0 so no scroll offset from an earlier item is reused.
    this.activity.trackInfoScrollY = 0;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // Runs after every field is set, before showingTrackInfo is raised and dialog 2 opens.
    this.activity.refreshList();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
