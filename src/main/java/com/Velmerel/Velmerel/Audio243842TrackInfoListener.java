/*
 * Callback that receives the TrackInfo lookup for one AudioItem and shows it on its Audio243842
 * owner. It removes dialog 3 and hides the refresh action, then writes the trackInfo fields from
 * the item and the result, rebuilds the adapter and opens dialog 2.
 */
package com.Velmerel.Velmerel;

final class Audio243842TrackInfoListener implements TrackInfoListener {

    final AudioItem item;
    final Audio243842 owner;

    Audio243842TrackInfoListener(final Audio243842 audio243842, final AudioItem audioItem) {
        this.owner = audio243842;
        this.item = audioItem;
    }

    @Override // com.Velmerel.Velmerel.TrackInfoListener
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed first, whether or not trackInfo is null.
        this.owner.removeDialog(3);
        this.owner.hideRefreshAction();
        this.owner.trackInfoTitle = this.item.title;
        // A null TrackInfo clears artist, album and year to empty strings, so values from a
        // previous track never remain.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Shoutcast text is always cleared here; only the title and description come from the
        // item.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.setupAdapter();
        this.owner.showingTrackInfo = true;
        // The scroll offset is reset last, after the flag, where the fallback resets it before the
        // fields.
        this.owner.trackInfoScrollY = 0;
        this.owner.showDialog(2);
    }
}
