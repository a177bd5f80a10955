package com.Velmerel.Velmerel;

final class Audio243386$18
implements Runnable
{
    Audio243386$18(Audio243386 audio243386, AudioItem audioitem) {
        this$0 = audio243386;
        item = audioitem;
    }

    final Audio243386 this$0;
    final AudioItem item;

    /**
     * Shows dialog 2 in place of dialog 3 with only title and description filled. Every other
     * field is blanked so nothing from an earlier track remains.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.stopRefreshAnimation();
        this$0.trackInfoScrollY = 0;
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.setupAdapter();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
