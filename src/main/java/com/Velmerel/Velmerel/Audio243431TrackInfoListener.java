/*
 * Track info callback for one item of an Audio243431 activity. It closes dialog 3, hides the
 * refresh action and fills the track info fields from the result and the item. It then refreshes
 * the list and opens dialog 2.
 */
package com.Velmerel.Velmerel;

final class Audio243431TrackInfoListener implements TrackInfoListener
{
	final Audio243431 activity;
	final AudioItem item;
	
	Audio243431TrackInfoListener(Audio243431 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		activity.removeDialog(3);
		activity.hideRefreshAction();
		activity.trackInfoTitle = item.title;
		// A null result still opens dialog 2, with artist, album and year set to empty, so values
		// from an earlier track are never shown.
		if (info != null)
		{
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Cleared on both branches.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshList();
		activity.showingTrackInfo = true;
		// Reset after the list refresh, before dialog 2.
		activity.trackInfoScrollY = 0;
		activity.showDialog(2);
	}
}
