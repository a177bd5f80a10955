/*
 * Callback for a TrackInfo lookup on one item. It stops refreshing, copies artist, album and year
 * from the result when present and takes title and description from the item. It then clears the
 * shoutcast field, refreshes the list and opens dialog 2.
 */
package com.Velmerel.Velmerel;

final class Audio243393TrackInfoListener implements TrackInfoListener {
  final Audio243393 activity;
  final AudioItem item;

  Audio243393TrackInfoListener(Audio243393 act, AudioItem i) {
    this.activity = act;
    this.item = i;
  }

  @Override
  public final void onTrackInfo(final TrackInfo info) {
    // Dialog 3 is removed first so it is gone before dialog 2 is shown at the end.
    activity.removeDialog(3);
    activity.stopRefreshing();
    activity.trackInfoTitle = item.title;
    // A null result still opens the dialog, with artist, album and year blanked so values from an
    // earlier track are not shown.
    if (info != null) {
      activity.trackInfoArtist = info.artist;
      activity.trackInfoAlbum = info.album;
      activity.trackInfoYear = info.year;
    }
    else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // Cleared whether or not a result arrived.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.refreshList();
    activity.showingTrackInfo = true;
    // The scroll position is reset after the list refresh and before dialog 2.
    activity.trackInfoScrollY = 0;
    activity.showDialog(2);
  }
}
