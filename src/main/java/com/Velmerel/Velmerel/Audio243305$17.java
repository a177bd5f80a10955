package com.Velmerel.Velmerel;

final class Audio243305$17
  implements TrackInfoListener
{
  final Audio243305 activity;
  final AudioItem val$item;

  Audio243305$17(Audio243305 paramAudio243305, AudioItem paramAudioItem)
  {
    this.activity = paramAudio243305;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 and the refresh item are cleared before the fields are filled and dialog 2 opens.
    this.activity.removeDialog(3);
    this.activity.hideRefreshItem();
    this.activity.trackInfoTitle = this.val$item.title;
    if (paramTrackInfo != null)
    {
      this.activity.trackInfoArtist = paramTrackInfo.artist;
      this.activity.trackInfoAlbum = paramTrackInfo.album;
      this.activity.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      // A null result still opens dialog 2, with these fields blanked so no earlier item's values
      // remain.
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.val$item.description;
    this.activity.refreshAdapter();
    this.activity.showingTrackInfo = true;
    this.activity.trackInfoScrollY = 0;
    this.activity.showDialog(2);
  }
}
