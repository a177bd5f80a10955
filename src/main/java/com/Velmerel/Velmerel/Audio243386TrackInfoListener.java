/*
 * Receives the result of a tag lookup for one item and writes it into the activity's shared
 * trackInfo fields before dialog 2 opens.
 */
package com.Velmerel.Velmerel;

final class Audio243386TrackInfoListener
implements TrackInfoListener
{
    Audio243386TrackInfoListener(Audio243386 audio243386, AudioItem audioitem) {
        activity = audio243386;
        item = audioitem;
    }

    final Audio243386 activity;
    final AudioItem item;

    /**
     * Replaces dialog 3 with dialog 2, filled from trackInfo. When trackInfo is null, artist,
     * album and year are set to empty strings rather than left over from an earlier track.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The fetch is over: cleared as showTrackInfo does, so a recreated activity does not fetch again.
        activity.trackInfoTask = null;
        // gettingTrackItem is cleared with trackInfoTask, so neither points at the finished
        // lookup.
        activity.gettingTrackItem = null;
        activity.removeDialog(3);
        // Stopped before the fields are written, as the fallback path does.
        activity.stopRefreshAnimation();
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast text is always cleared for a plain track.
        activity.trackInfoShoutcast = "";
        // The description always comes from the item, never from the lookup.
        activity.trackInfoDescription = item.description;
        // Rebuilt only after every field holds this item's values.
        activity.setupAdapter();
        activity.showingTrackInfo = true;
        // Reset to 0 just before dialog 2 is shown.
        activity.trackInfoScrollY = 0;
        activity.showDialog(2);
    }
}
