/*
 * Receives track info for one item, fills the activity's track info fields, then replaces dialog 3
 * with dialog 2. The item gives the title and description. The artist, album and year come from
 * the info, or are blanked when it is null. The stream field is always blanked, and the scroll
 * position is reset.
 */
package com.Velmerel.Velmerel;

final class TrackInfoReadyListener implements TrackInfoListener
{
	final Audio243300	activity;
	final AudioItem	item;

	TrackInfoReadyListener(Audio243300 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		activity.removeDialog(3);
		activity.stopRefreshAnimation();

		activity.trackInfoTitle = item.title;

		if (info != null)
		{
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.setupRecyclerAdapter();

		activity.showingTrackInfo = true;

		activity.trackInfoScrollY = 0;

		activity.showDialog(2);
	}
}
