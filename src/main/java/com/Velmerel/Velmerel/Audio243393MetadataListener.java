/*
 * Bridges a metadata fetch to the activity: success goes to showTrackInfo with the captured item,
 * and some failures keep their text on the activity.
 */
package com.Velmerel.Velmerel;

/**
 * Receives the station info lookup result for one item and opens the track info dialog with it.
 */
final class Audio243393MetadataListener implements MetadataFetchTask.LoadListener {
  final Audio243393 activity;
  final AudioItem item;

  Audio243393MetadataListener(Audio243393 act, AudioItem i) {
    this.activity = act;
    this.item = i;
  }

  @Override
  public final void onLoaded(final ShoutcastInfo info) {
    // The info is passed on unchecked, together with the item captured at construction.
    activity.showTrackInfo(item, info);
  }

  @Override
  public final void onError(String url, int code) {
    // Only error codes -3 and -1 keep the returned text in lastBadHtml; any other code is ignored.
    switch (code) {
      case -3:
      case -1:
        activity.lastBadHtml = url;
        break;
    }
  }
}
