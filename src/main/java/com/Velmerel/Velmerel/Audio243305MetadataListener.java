/*
 * Callback given to a MetadataFetchTask for one playlist item. A successful load goes straight to
 * the activity's showTrackInfo with that item; an error shows nothing and at most records its
 * string on the activity.
 */
package com.Velmerel.Velmerel;

/**
 * Reports stream info for item back to the activity.
 */
final class Audio243305MetadataListener
  implements MetadataFetchTask.LoadListener
{
  final Audio243305 activity;
  final AudioItem item;

  Audio243305MetadataListener(Audio243305 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(ShoutcastInfo info)
  {
    this.activity.showTrackInfo(
      this.item,
      info
    );
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only codes -1 and -3 keep the failure text in lastBadHtml; all other codes are dropped.
    switch (code)
    {
      default:
        return;
      case -1:
      case -3:
        // The stored value is the string passed as url, whatever it holds.
        this.activity.lastBadHtml = url;
        return;
    }
  }
}
