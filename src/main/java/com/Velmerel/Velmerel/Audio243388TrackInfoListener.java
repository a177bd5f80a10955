/*
 * Ends a tag lookup for one item on the activity. It clears the pending load and dialog 3, fills
 * the info fields from the item and the result, then updates the track list and opens dialog 2.
 */
package com.Velmerel.Velmerel;

final class Audio243388TrackInfoListener
  implements TrackInfoListener
{
  final Audio243388 activity;
  final AudioItem item;
  
  Audio243388TrackInfoListener(Audio243388 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // The fetch is over: cleared as showTrackInfo does, so a recreated activity does not fetch again.
    this.activity.infoLoadTask = null;
    // pendingTrackItem is cleared together with infoLoadTask, so neither refers to the finished
    // load.
    this.activity.pendingTrackItem = null;
    this.activity.removeDialog(3);
    // The spinner is hidden before the fields change, as the fallback path does.
    this.activity.hideRefreshSpinner();
    this.activity.infoTitle = this.item.title;
    // A null result blanks artist, album and year rather than leaving the previous item's values.
    if (trackInfo != null)
    {
      this.activity.infoArtist = trackInfo.artist;
      this.activity.infoAlbum = trackInfo.album;
      this.activity.infoYear = trackInfo.year;
    }
    else
    {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoYear = "";
    }
    // A tag lookup has no stream text, so it is always cleared.
    this.activity.infoShoutcast = "";
    this.activity.infoDescription = this.item.description;
    // All fields are set first so the refreshes below read this item's values.
    this.activity.updateTrackList();
    this.activity.showingTrackInfo = true;
    // Reset to 0 just before dialog 2 is shown.
    this.activity.infoScrollY = 0;
    this.activity.showDialog(2);
  }
}
