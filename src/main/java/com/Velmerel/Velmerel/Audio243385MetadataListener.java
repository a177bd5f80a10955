/*
 * Callback for a metadata fetch of one item. Loaded info is passed to the activity's
 * showTrackInfo; an error shows nothing and may store its text.
 */
package com.Velmerel.Velmerel;

final class Audio243385MetadataListener
  implements MetadataFetchTask.LoadListener
{
  final Audio243385 activity;
  final AudioItem item;

  Audio243385MetadataListener(Audio243385 audio, AudioItem item)
  {
    this.activity = audio;
    this.item = item;
  }

  @Override
  public final void onLoaded(ShoutcastInfo info)
  {
    // The item travels with the info so the activity can label it.
    this.activity.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    // Only codes -3 and -1 keep the returned HTML in lastBadHtml; every other error code is
    // dropped silently.
    switch (errorCode)
    {
    case -3:
    case -1:
      // Replaces any earlier stored text.
      this.activity.lastBadHtml = html;
      break;
    default:
      break;
    }
  }
}
