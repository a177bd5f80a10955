package com.Velmerel.Velmerel;

final class Audio243385$18
  implements Runnable
{
  final Audio243385 this$0;
  final AudioItem val$item;

  Audio243385$18(Audio243385 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  /**
   * This path shows the dialog with only the item's title and description; every looked-up field
   * is blanked.
   */
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.hideRefreshProgress();
    this.this$0.prepareTrackInfoDialog();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.updateTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
