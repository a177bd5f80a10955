package com.Velmerel.Velmerel;

final class Audio243439$18
    implements Runnable
{

    @Override
    public final void run()
    {
        // Shows only the item's title and description, with every other track field left blank.
        this$0.removeDialog(3);
        this$0.stopRefreshAnimation();
        this$0.trackInfoScrollY = 0;
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.refreshList();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio243439$18(Audio243439 audio243439, AudioItem audioitem)
    {
        this$0 = audio243439;
        item = audioitem;
    }

    final Audio243439 this$0;
    final AudioItem item;
}
