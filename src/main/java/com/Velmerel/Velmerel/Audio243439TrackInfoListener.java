/*
 * Track info callback for one item of an Audio243439 activity. It closes dialog 3, stops the
 * refresh animation, copies artist, album and year from the result when there is one and takes
 * title and description from the item. It then refreshes the list and opens dialog 2.
 */
package com.Velmerel.Velmerel;

final class Audio243439TrackInfoListener
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        // The refresh animation is stopped first.
        activity.stopRefreshAnimation();
        activity.trackInfoTitle = item.title;
        // A null result still opens the info view, with artist, album and year left blank.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast is emptied on both branches.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshList();
        activity.showingTrackInfo = true;
        // Reset after the list refresh, before dialog 2.
        activity.trackInfoScrollY = 0;
        activity.showDialog(2);
    }

    Audio243439TrackInfoListener(Audio243439 audio243439, AudioItem audioitem)
    {
        activity = audio243439;
        item = audioitem;
    }

    final Audio243439 activity;
    final AudioItem item;
}
