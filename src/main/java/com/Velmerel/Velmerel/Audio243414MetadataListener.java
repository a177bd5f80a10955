/*
 * Receives the MetadataFetchTask outcome for one item of an Audio243414 owner. Loaded info is
 * shown through showTrackInfo with that item, and some failures leave their text on the owner.
 */
package com.Velmerel.Velmerel;

/** Listener for Shoutcast track info. */
final class Audio243414MetadataListener implements MetadataFetchTask.LoadListener {

  final Audio243414 owner;
  final AudioItem item;

  Audio243414MetadataListener(Audio243414 Audio243414, AudioItem item) {
    this.owner = Audio243414;
    this.item = item;
  }

  /**
   * Called when the metadata has been loaded.
   */
  @Override
  public final void onLoaded(ShoutcastInfo r) {
    // The result is forwarded unchecked.
    owner.showTrackInfo(item, r);
  }

  @Override
  public final void onError(String url, int code) {
    // Only statuses -3 and -1 keep the text, in owner.lastBadHtml; every other status is dropped.
    switch (code) {
      case -3:
      case -1:
        owner.lastBadHtml = url;
        break;
      default:
        break;
    }
  }
}
