/*
 * Runnable that opens dialog 2 on an Audio243431 activity with only the captured item's title and
 * description, blanking artist, album, year and shoutcast.
 */
package com.Velmerel.Velmerel;

final class Audio243431TrackInfoFallback implements Runnable
{
	final Audio243431 activity;
	final AudioItem item;
	
	Audio243431TrackInfoFallback(Audio243431 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// The refresh action is hidden before any field changes.
		activity.hideRefreshAction();
		// Same dialog as the listener path, with only title and description filled;
		// the scroll position is reset before the fields are set.
		activity.trackInfoScrollY = 0;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The list refreshes only after all six fields are set.
		activity.refreshList();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
