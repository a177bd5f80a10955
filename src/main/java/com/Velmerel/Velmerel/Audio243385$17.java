package com.Velmerel.Velmerel;

final class Audio243385$17
  implements TrackInfoListener
{
  final Audio243385 this$0;
  final AudioItem val$item;

  Audio243385$17(Audio243385 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.this$0.removeDialog(3);
    this.this$0.hideRefreshAction();
    this.this$0.infoTitle = this.val$item.title;
    // A null result still opens the dialog; artist, album and year are blanked so an earlier
    // track's values never show.
    if (trackInfo != null)
    {
      this.this$0.infoArtist = trackInfo.artist;
      this.this$0.infoAlbum = trackInfo.album;
      this.this$0.infoYear = trackInfo.year;
    }
    else
    {
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoYear = "";
    }
    this.this$0.infoShoutcast = "";
    this.this$0.infoDescription = this.val$item.description;
    // Every field is set before the views refresh and the dialog opens.
    this.this$0.updateList();
    this.this$0.showingTrackInfo = true;
    this.this$0.infoScrollY = 0;
    this.this$0.showDialog(2);
  }
}
