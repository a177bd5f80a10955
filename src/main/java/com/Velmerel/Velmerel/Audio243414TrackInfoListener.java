/*
 * Track info callback for one item of an Audio243414 owner. It closes dialog 3, stops the spinner,
 * copies the result's artist, album and year when present and takes title and description from the
 * item. It then empties the shoutcast field and opens dialog 2.
 */
package com.Velmerel.Velmerel;

/** Listener for looked-up track info. */
final class Audio243414TrackInfoListener implements TrackInfoListener {

  final Audio243414 owner;
  final AudioItem item;

  Audio243414TrackInfoListener(Audio243414 Audio243414, AudioItem item) {
    this.owner = Audio243414;
    this.item = item;
  }

  /**
   * Called when the track info lookup has finished; info may be null.
   */
  @Override
  public final void onTrackInfo(TrackInfo f) {
    owner.removeDialog(3);
    owner.stopRefreshSpinner();

    // The title always comes from the item, never from the result.
    owner.trackInfoTitle = item.title;

    // A null result still opens the dialog: artist, album and year become empty strings so no
    // earlier track's values remain.
    if (f != null) {
      owner.trackInfoArtist = f.artist;
      owner.trackInfoAlbum = f.album;
      owner.trackInfoYear = f.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    // Shoutcast is emptied whatever the result.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.refreshPlaylistView();

    // Fields are set before the scroll position is reset and dialog 2 is shown, so it shows this item.
    owner.showingTrackInfo = true;
    owner.trackInfoScrollY = 0;
    owner.showDialog(2);
  }
}
