package com.Velmerel.Velmerel;

/**
 * Reports stream info for val$item back to the activity.
 */
final class Audio243306$16
  implements MetadataFetchTask.LoadListener
{
  final Audio243306 activity;
  final AudioItem val$item;

  Audio243306$16(Audio243306 paramAudio243306, AudioItem paramAudioItem)
  {
    this.activity = paramAudio243306;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onLoaded(ShoutcastInfo paramShoutcastInfo)
  {
    this.activity.showTrackInfo(this.val$item, paramShoutcastInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -1 and -3 keep the failure text in lastBadHtml; all other codes are dropped.
    switch (paramInt)
    {
      default:
        return;
      case -1:
      case -3:
        this.activity.lastBadHtml = paramString;
        return;
    }
  }
}
