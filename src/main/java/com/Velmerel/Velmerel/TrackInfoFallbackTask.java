/*
 * When run, replaces dialog 3 with dialog 2, filled only from the item. It stops the refresh
 * animation and sets the title and description from the item. It blanks the artist, album, year
 * and stream fields, rebuilds the list adapter and marks track info as showing.
 */
package com.Velmerel.Velmerel;

final class TrackInfoFallbackTask implements Runnable
{
	final Audio243300	activity;
	final AudioItem	item;

	TrackInfoFallbackTask(Audio243300 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.stopRefreshAnimation();
		// The scroll position is reset here before the fields are set and refreshed.
		activity.trackInfoScrollY = 0;

		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.setupRecyclerAdapter();

		activity.showingTrackInfo = true;

		activity.showDialog(2);
	}
}
