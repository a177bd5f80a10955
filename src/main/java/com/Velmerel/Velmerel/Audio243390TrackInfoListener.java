/*
 * Takes the result of a tag lookup for one item. It fills the activity's trackInfo fields from the
 * item and the result, refreshes the list and opens dialog 2 in place of dialog 3.
 */
package com.Velmerel.Velmerel;

final class Audio243390TrackInfoListener
  implements TrackInfoListener
{
  final Audio243390 activity;
  final AudioItem item;
  
  Audio243390TrackInfoListener(Audio243390 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is discarded and the animation stopped before any field changes.
    this.activity.removeDialog(3);
    this.activity.stopRefreshAnimation();
    this.activity.trackInfoTitle = this.item.title;
    // A null result blanks artist, album and year rather than leaving the previous item's values.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // A tag lookup carries no stream text, so it is cleared on both branches.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // All fields are set first so the list refresh and info update below read this item's values.
    this.activity.refreshList();
    this.activity.showingTrackInfo = true;
    // Reset to 0 just before dialog 2 is shown, as the fallback path does.
    this.activity.trackInfoScrollY = 0;
    this.activity.showDialog(2);
  }
}
