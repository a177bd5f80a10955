package com.Velmerel.Velmerel;

/**
 * Shows the item's title and description with every other track info field blank.
 */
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
		activity.clearTrackInfo();
		// The view is prepared here before the fields are set and refreshed.
		activity.prepareTrackInfoView();

		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.refreshTrackInfo();

		activity.showingTrackInfo = true;

		activity.showDialog(2);
	}
}
