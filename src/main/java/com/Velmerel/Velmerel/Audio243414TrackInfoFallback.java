/*
 * Runnable holding an Audio243414 owner and an AudioItem. Running it stops the spinner, closes
 * dialog 3, loads the item's title and description into the owner and opens dialog 2.
 */
package com.Velmerel.Velmerel;

/** Shows the track info dialog with only the item's own title and description. */
final class Audio243414TrackInfoFallback implements Runnable {

  final Audio243414 owner;
  final AudioItem item;

  Audio243414TrackInfoFallback(Audio243414 Audio243414, AudioItem item) {
    this.owner = Audio243414;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.stopRefreshSpinner();

    // On this path the scroll is reset first, before any field is written.
    owner.trackInfoScrollY = 0;

    // Only the item's own title and description are shown; the other fields are emptied so no
    // earlier track's values remain.
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    // Refreshed after all fields are set; showingTrackInfo is then raised before dialog 2.
    owner.refreshPlaylistView();

    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }

}
