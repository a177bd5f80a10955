/*
 * Handles a track-info lookup for one audio item. It dismisses dialog 3 and the refresh progress,
 * and fills Audio243309's trackInfo fields from the item's title and description and the lookup's
 * artist, album and year. It then refreshes the views and shows dialog 2.
 */
package com.Velmerel.Velmerel;

final class Audio243309$17
  implements TrackInfoListener
{
  final Audio243309 this$0;
  final AudioItem val$item;

  Audio243309$17(Audio243309 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.this$0.removeDialog(3);
    this.this$0.hideRefreshProgress();
    this.this$0.trackInfoTitle = this.val$item.title;
    // A null result blanks artist, album and year, so values left over from an earlier item are
    // not shown.
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.updateTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.prepareTrackInfoDialog();
    this.this$0.showDialog(2);
  }
}
