/*
 * Runnable that shows the activity's track-info dialog for an item without a tag lookup.
 */
package com.Velmerel.Velmerel;

/**
 * Fallback that shows dialog 2 with only the item's title and description; artist, album, year and
 * Shoutcast text are blanked.
 */
final class Audio243388TrackInfoFallback
  implements Runnable
{
  final Audio243388 activity;
  final AudioItem item;
  
  Audio243388TrackInfoFallback(Audio243388 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Hidden before the fields change, so the spinner ends on this path too.
    this.activity.hideRefreshSpinner();
    // Reset to 0 so the dialog opens for this item without an earlier offset.
    this.activity.infoScrollY = 0;
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoYear = "";
    this.activity.infoShoutcast = "";
    this.activity.infoDescription = this.item.description;
    // Runs after every field is set, before showingTrackInfo is raised and dialog 2 opens.
    this.activity.updateTrackList();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
