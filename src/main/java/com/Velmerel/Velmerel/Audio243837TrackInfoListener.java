/*
 * Loads a TrackInfo result for one item into outer's track-info fields, then refreshes the list
 * and opens dialog 2.
 */
package com.Velmerel.Velmerel;

final class Audio243837TrackInfoListener implements TrackInfoListener {
    final Audio243837 outer;
    final AudioItem item;

    Audio243837TrackInfoListener(Audio243837 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.stopRefreshAnimation();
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
        outer.refreshList();
        outer.showingTrackInfo = true;
        outer.scrollY = 0;
        outer.showDialog(2);
    }
}
