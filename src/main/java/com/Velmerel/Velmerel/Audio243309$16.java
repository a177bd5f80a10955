/*
 * Passes the result of a metadata fetch for one audio item back to the Audio243309 screen, either
 * as track info to show or as an error.
 */
package com.Velmerel.Velmerel;

final class Audio243309$16
  implements MetadataFetchTask.LoadListener
{
  final Audio243309 this$0;
  final AudioItem val$item;

  Audio243309$16(Audio243309 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void onLoaded(ShoutcastInfo info)
  {
    this.this$0.showTrackInfo(this.val$item, info);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    // Error codes -3 and -1 keep the returned HTML in lastBadHtml. Any other code is ignored.
    switch (errorCode)
    {
    case -3:
    case -1:
      this.this$0.lastBadHtml = html;
      break;
    default:
      break;
    }
  }
}
