/*
 * Takes the result of a tag lookup for one item and copies it into the activity's trackInfo
 * fields, then refreshes the adapter and opens dialog 2. The item supplies title and description,
 * and the result supplies artist, album and year.
 */
package com.Velmerel.Velmerel;

final class Audio243305TrackInfoListener
  implements TrackInfoListener
{
  final Audio243305 activity;
  final AudioItem item;

  Audio243305TrackInfoListener(Audio243305 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dialog 3 and the refresh item are cleared before the fields are filled and dialog 2 opens.
    this.activity.removeDialog(3);
    this.activity.hideRefreshItem();
    // The title always comes from the item, even when the lookup found tags.
    this.activity.trackInfoTitle = this.item.title;
    if (info != null)
    {
      this.activity.trackInfoArtist = info.artist;
      this.activity.trackInfoAlbum = info.album;
      this.activity.trackInfoYear = info.year;
    }
    else
    {
      // A null result still opens dialog 2, with these fields blanked so no earlier item's values
      // remain.
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // A tag lookup carries no stream text, so it is cleared whatever the result.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.refreshAdapter();
    this.activity.showingTrackInfo = true;
    // Reset to 0 before showDialog(2), just as the fallback path does.
    this.activity.trackInfoScrollY = 0;
    this.activity.showDialog(2);
  }
}
