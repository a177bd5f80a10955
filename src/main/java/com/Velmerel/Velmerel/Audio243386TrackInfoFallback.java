/*
 * Runnable that opens the activity's track-info dialog for an item when no tags were looked up.
 */
package com.Velmerel.Velmerel;

final class Audio243386TrackInfoFallback
implements Runnable
{
    Audio243386TrackInfoFallback(Audio243386 audio243386, AudioItem audioitem) {
        activity = audio243386;
        item = audioitem;
    }

    final Audio243386 activity;
    final AudioItem item;

    /**
     * Shows dialog 2 in place of dialog 3 with only title and description filled. Every other
     * field is blanked so nothing from an earlier track remains.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        // Stopped before the fields change, so the refresh animation ends on this path too.
        activity.stopRefreshAnimation();
        // Reset to 0 so no scroll offset carries over to the new item.
        activity.trackInfoScrollY = 0;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Rebuilt after every field is set, before showingTrackInfo is raised and dialog 2 opens.
        activity.setupAdapter();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
