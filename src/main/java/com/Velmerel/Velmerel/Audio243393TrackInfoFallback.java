/*
 * Runnable holding one activity and one item. When run, it stops refreshing, closes dialog 3,
 * fills the activity's track info fields from the item and opens dialog 2.
 */
package com.Velmerel.Velmerel;

/**
 * Opens the track info dialog with only the item's title and description; every other field is set
 * to empty.
 */
final class Audio243393TrackInfoFallback implements Runnable {
  final Audio243393 activity;
  final AudioItem item;

  Audio243393TrackInfoFallback(Audio243393 act, AudioItem i) {
    this.activity = act;
    this.item = i;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.stopRefreshing();
    // The scroll is reset here before the views are filled, not after as in the TrackInfoListener
    // path.
    activity.trackInfoScrollY = 0;
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // refreshList runs only after all six fields hold this item's values.
    activity.refreshList();
    // showingTrackInfo is set just before dialog 2 is shown.
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
