/*
 * Runnable that opens dialog 2 on an Audio243835 object with only the captured item's data, after
 * hiding the refresh action and closing dialog 3.
 */
package com.Velmerel.Velmerel;

final class Audio243835TrackInfoFallback implements Runnable {
    final Audio243835 outer;
    final AudioItem item;

    Audio243835TrackInfoFallback(Audio243835 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.hideRefreshAction();
        // On this path the scroll is reset before the fields are written.
        outer.trackInfoScrollY = 0;
        // Same result as a null track info: title and description come from the item, and the
        // other fields are emptied.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Refreshed after all six fields are set.
        outer.refreshPlaylistView();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
