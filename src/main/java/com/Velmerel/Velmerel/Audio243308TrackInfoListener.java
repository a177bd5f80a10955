/*
 * Ends a tag lookup for one item on the activity. It clears the pending fetch and dialog 3, copies
 * the item's title and description and the result's artist, album and year into the shared
 * trackInfo fields, then refreshes the playlist view and opens dialog 2.
 */
package com.Velmerel.Velmerel;

/**
 * Fills the track info fields for one item, then shows dialog 2.
 */
final class Audio243308TrackInfoListener implements TrackInfoListener {
    final Audio243308 outer;
    final AudioItem item;

    Audio243308TrackInfoListener(Audio243308 audio, AudioItem item)
    {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // The fetch is over: cleared as showTrackInfo does, so a recreated activity does not fetch again.
        this.outer.trackInfoTask = null;
        // gettingTrackInfoItem is cleared together with trackInfoTask, so neither points at the
        // finished lookup.
        this.outer.gettingTrackInfoItem = null;
        this.outer.removeDialog(3);

        // Hidden before the fields change, matching the fallback path.
        this.outer.hideRefreshAction();

        // The title always comes from the item, even when the lookup returned tags.
        this.outer.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, so values from a previously shown item do
        // not carry over.
        if (trackInfo != null)
        {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }

        // Always cleared here, whatever the lookup returned.
        this.outer.trackInfoShoutcast = "";
        // The description also comes from the item, never from the lookup.
        this.outer.trackInfoDescription = this.item.description;

        // Runs after every field is set, so the view reads this item's values.
        this.outer.refreshPlaylistView();

        // Set before showDialog(2) so the flag is already true when the dialog is shown.
        this.outer.showingTrackInfo = true;

        // Reset to 0 before dialog 2 is shown.
        this.outer.trackInfoScrollY = 0;

        this.outer.showDialog(2);
    }
}
