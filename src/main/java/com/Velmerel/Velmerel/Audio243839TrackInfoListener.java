/*
 * Loads a TrackInfo result for one item into outer's track-info fields, resets the track-info
 * scroll, refreshes the playlist view and opens dialog 2.
 */
package com.Velmerel.Velmerel;

final class Audio243839TrackInfoListener implements TrackInfoListener {
    final Audio243839 outer;
    final AudioItem item;

    Audio243839TrackInfoListener(Audio243839 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.hideRefreshItem();
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blanked so values from
        // an earlier track do not remain.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshPlaylistView();
        outer.showingTrackInfo = true;
        outer.trackInfoScrollY = 0;
        outer.showDialog(2);
    }
}
