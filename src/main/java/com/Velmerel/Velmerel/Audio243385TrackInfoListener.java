/*
 * Takes the result of a tag lookup for one item. It fills the activity's info fields from the item
 * and the result, updates the list and opens dialog 2 in place of dialog 3.
 */
package com.Velmerel.Velmerel;

final class Audio243385TrackInfoListener
  implements TrackInfoListener
{
  final Audio243385 activity;
  final AudioItem item;

  Audio243385TrackInfoListener(Audio243385 audio, AudioItem item)
  {
    this.activity = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 and the refresh action are cleared first, before any field changes.
    this.activity.removeDialog(3);
    this.activity.hideRefreshAction();
    this.activity.infoTitle = this.item.title;
    // A null result still opens the dialog; artist, album and year are blanked so an earlier
    // track's values never show.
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
    // Every field is set before the views refresh and the dialog opens.
    this.activity.updateList();
    this.activity.showingTrackInfo = true;
    // Reset to 0 just before dialog 2 is shown, as the fallback path does.
    this.activity.infoScrollY = 0;
    this.activity.showDialog(2);
  }
}
