/*
 * Takes the result of a tag lookup for one item and ends the pending fetch on the activity. It
 * fills the trackInfo fields from the item and the result, rebuilds the recycler adapter and opens
 * dialog 2.
 */
package com.Velmerel.Velmerel;

final class Audio243306TrackInfoListener
  implements TrackInfoListener
{
  final Audio243306 activity;
  final AudioItem item;

  Audio243306TrackInfoListener(Audio243306 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dialog 3 and the refresh animation are cleared before the fields are filled and dialog 2
    // opens.
    // The fetch is over: cleared as showTrackInfo does, so a recreated activity does not fetch again.
    this.activity.trackInfoTask = null;
    // pendingTrackItem is cleared together with trackInfoTask, so neither points at the finished
    // fetch.
    this.activity.pendingTrackItem = null;
    this.activity.removeDialog(3);
    this.activity.stopRefreshAnimation();
    // The title always comes from the item, never from the lookup.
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
    // A tag lookup has no stream text, so it is cleared on both branches.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // Rebuilt only after every field holds this item's values.
    this.activity.setupRecyclerAdapter();
    this.activity.showingTrackInfo = true;
    // Reset to 0 just before showDialog(2), as the fallback path does.
    this.activity.trackInfoScrollY = 0;
    this.activity.showDialog(2);
  }
}
