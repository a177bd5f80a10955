package com.Velmerel.Velmerel;

final class Audio243439$17
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        // The refresh animation is stopped first.
        this$0.stopRefreshAnimation();
        this$0.trackInfoTitle = item.title;
        // A null result still opens the info view, with artist, album and year left blank.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.refreshList();
        this$0.showingTrackInfo = true;
        this$0.trackInfoScrollY = 0;
        this$0.showDialog(2);
    }

    Audio243439$17(Audio243439 audio243439, AudioItem audioitem)
    {
        this$0 = audio243439;
        item = audioitem;
    }

    final Audio243439 this$0;
    final AudioItem item;
}
