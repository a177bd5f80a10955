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
    this.this$0.hideRefreshAction();
    this.this$0.infoScrollY = 0;
    this.this$0.infoTitle = this.val$item.title;
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoYear = "";
    this.this$0.infoShoutcast = "";
    this.this$0.infoDescription = this.val$item.description;
    this.this$0.updateList();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
