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
    this.activity.removeDialog(3);
    Audio243306.stopRefreshAnimation(this.activity);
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
    Audio243306.setupRecyclerAdapter(this.activity);
    this.activity.showingTrackInfo = true;
    Audio243306.updateTrackInfoView(this.activity);
    this.activity.showDialog(2);
  }
}
