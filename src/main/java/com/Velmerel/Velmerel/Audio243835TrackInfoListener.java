/*
 * Track info callback for one item of an Audio243835 object. It closes dialog 3, hides the refresh
 * action and fills the track info fields from the result and the item. It then refreshes the
 * playlist view and opens dialog 2.
 */
package com.Velmerel.Velmerel;

final class Audio243835TrackInfoListener implements TrackInfoListener {
    final Audio243835 outer;
    final AudioItem item;

    Audio243835TrackInfoListener(Audio243835 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        // Hidden before any field is written.
        outer.hideRefreshAction();
        outer.trackInfoTitle = item.title;
        // Without track info, the artist, album and year become empty strings, not null.
        if (trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Always cleared on this path.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshPlaylistView();
        // Set before dialog 2 is shown.
        outer.showingTrackInfo = true;
        // Reset after the fields and the refresh, unlike the fallback, which resets it first.
        outer.trackInfoScrollY = 0;
        outer.showDialog(2);
    }
}
