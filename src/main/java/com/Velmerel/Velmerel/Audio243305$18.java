package com.Velmerel.Velmerel;

final class Audio243305$18
  implements Runnable
{
  final Audio243305 activity;
  final AudioItem val$item;

  Audio243305$18(Audio243305 paramAudio243305, AudioItem paramAudioItem)
  {
    this.activity = paramAudio243305;
    this.val$item = paramAudioItem;
  }

  /**
   * Opens dialog 2 with only the title and description of val$item; artist, album, year and stream
   * fields are blanked.
   */
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.hideRefreshItem();
    this.activity.trackInfoScrollY = 0;
    this.activity.trackInfoTitle = this.val$item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.val$item.description;
    this.activity.refreshAdapter();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
