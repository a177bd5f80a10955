package com.Velmerel.Velmerel;

final class Audio243306$18
  implements Runnable
{
  final Audio243306 activity;
  final AudioItem val$item;

  Audio243306$18(Audio243306 paramAudio243306, AudioItem paramAudioItem)
  {
    this.activity = paramAudio243306;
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
    this.activity.stopRefreshAnimation();
    this.activity.trackInfoScrollY = 0;
    this.activity.trackInfoTitle = this.val$item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.val$item.description;
    this.activity.setupRecyclerAdapter();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
