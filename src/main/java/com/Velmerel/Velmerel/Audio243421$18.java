/*
 * Closes dialog 3 and shows dialog 2 with only the item's title and description, blanking artist,
 * album, year and shoutcast. Unlike Audio243421$17, it calls reloadCurrentTrackInfo before the
 * fields are set.
 */
package com.Velmerel.Velmerel;

final class Audio243421$18 implements Runnable
{
	final Audio243421 activity;
	final AudioItem item;
	
	Audio243421$18(Audio243421 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.getCurrentTrackInfo();
		activity.reloadCurrentTrackInfo();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.formatTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
