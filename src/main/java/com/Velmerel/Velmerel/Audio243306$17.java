package com.Velmerel.Velmerel;

final class Audio243306$17
  implements TrackInfoListener
{
  final Audio243306 activity;
  final AudioItem val$item;

  Audio243306$17(Audio243306 paramAudio243306, AudioItem paramAudioItem)
  {
    this.activity = paramAudio243306;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 and the refresh animation are cleared before the fields are filled and dialog 2
    // opens.
    // The fetch is over: cleared as showTrackInfo does, so a recreated activity does not fetch again.
    this.activity.trackInfoTask = null;
    this.activity.pendingTrackItem = null;
    this.activity.removeDialog(3);
    this.activity.stopRefreshAnimation();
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
    this.activity.setupRecyclerAdapter();
    this.activity.showingTrackInfo = true;
    this.activity.trackInfoScrollY = 0;
    this.activity.showDialog(2);
  }
}
