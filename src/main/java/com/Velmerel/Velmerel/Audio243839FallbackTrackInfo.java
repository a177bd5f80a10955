/*
 * Fallback that shows track details using only the item's own data. It clears dialog 3 and the
 * refresh item, resets the scroll, blanks artist, album, year and Shoutcast text, then refreshes
 * the playlist view and opens dialog 2.
 */
package com.Velmerel.Velmerel;

final class Audio243839FallbackTrackInfo implements Runnable {
    final Audio243839 outer;
    final AudioItem item;

    Audio243839FallbackTrackInfo(Audio243839 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void run() {
        outer.removeDialog(3);
        outer.hideRefreshItem();
        outer.trackInfoScrollY = 0;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The fields are assigned before refreshPlaylistView and showDialog, so anything those
        // calls read sees this item's values.
        outer.refreshPlaylistView();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
