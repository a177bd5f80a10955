/*
 * Runnable that opens dialog 2 on an Audio243439 activity using only the captured item, with no
 * looked-up artist, album or year.
 */
package com.Velmerel.Velmerel;

final class Audio243439TrackInfoFallback
    implements Runnable
{

    @Override
    public final void run()
    {
        // Shows only the item's title and description, with every other track field left blank.
        activity.removeDialog(3);
        activity.stopRefreshAnimation();
        // Scroll goes back to 0 before the fields are written.
        activity.trackInfoScrollY = 0;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Refreshed only after all six fields hold this item's values; showingTrackInfo is then
        // raised before dialog 2.
        activity.refreshList();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio243439TrackInfoFallback(Audio243439 audio243439, AudioItem audioitem)
    {
        activity = audio243439;
        item = audioitem;
    }

    final Audio243439 activity;
    final AudioItem item;
}
