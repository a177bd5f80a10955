/*
 * Shows dialog 2 for an item when no tags were looked up, resetting the activity's shared info
 * fields first.
 */
package com.Velmerel.Velmerel;

final class Audio243385TrackInfoFallback
  implements Runnable
{
  final Audio243385 activity;
  final AudioItem item;

  Audio243385TrackInfoFallback(Audio243385 audio, AudioItem item)
  {
    this.activity = audio;
    this.item = item;
  }

  /**
   * This path shows the dialog with only the item's title and description; every looked-up field
   * is blanked.
   */
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.hideRefreshAction();
    // Reset to 0 so the dialog is shown for this item from the start.
    this.activity.infoScrollY = 0;
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoYear = "";
    this.activity.infoShoutcast = "";
    this.activity.infoDescription = this.item.description;
    // Called after every field is set, before showingTrackInfo is raised and dialog 2 opens.
    this.activity.updateList();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
