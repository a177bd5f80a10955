/*
 * Callback handed to a MetadataFetchTask for one playlist item.
 */
package com.Velmerel.Velmerel;

/**
 * Forwards metadata for one item to the activity; on error, only codes -3 and -1 keep the returned
 * HTML.
 */
final class Audio243390MetadataListener
  implements MetadataFetchTask.LoadListener
{
  final Audio243390 activity;
  final AudioItem item;
  
  Audio243390MetadataListener(Audio243390 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(ShoutcastInfo info)
  {
    // The item travels with the info so the activity can tie them together.
    this.activity.showTrackInfo(this.item, info);
  }
  
  @Override
  public final void onError(String html, int code)
  {
    switch (code)
    {
    case -3: 
    case -1: 
      // Replaces any earlier stored HTML; other codes keep the previous value.
      this.activity.lastBadHtml = html;
      break;
    default: 
      break;
    }
  }
}
