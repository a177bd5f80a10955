package com.Velmerel.Velmerel;

final class Audio243386$17
implements TrackInfoListener
{
    Audio243386$17(Audio243386 audio243386, AudioItem audioitem) {
        this$0 = audio243386;
        item = audioitem;
    }

    final Audio243386 this$0;
    final AudioItem item;

    /**
     * Replaces dialog 3 with dialog 2, filled from trackInfo. When trackInfo is null, artist,
     * album and year are set to empty strings rather than left over from an earlier track.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The fetch is over: cleared as showTrackInfo does, so a recreated activity does not fetch again.
        this$0.trackInfoTask = null;
        this$0.gettingTrackItem = null;
        this$0.removeDialog(3);
        this$0.stopRefreshAnimation();
        this$0.trackInfoTitle = item.title;
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Shoutcast text is always cleared for a plain track.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.setupAdapter();
        this$0.showingTrackInfo = true;
        this$0.trackInfoScrollY = 0;
        this$0.showDialog(2);
    }
}
