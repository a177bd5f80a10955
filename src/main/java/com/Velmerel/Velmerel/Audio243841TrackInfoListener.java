/*
 * Callback for one track's TrackInfo lookup on an Audio243841: it closes dialog 3, stops the
 * refresh spinner and copies title and description from the track and artist, album and year from
 * the result, then refreshes the list and shows dialog 2.
 */
package com.Velmerel.Velmerel;

final class Audio243841TrackInfoListener implements TrackInfoListener
{
	final Audio243841	owner;
	final AudioItem		track;

	Audio243841TrackInfoListener(Audio243841 owner, AudioItem track)
	{
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		// Old info is cleared before filling in. A null info leaves artist, album and year empty,
		// and title and description always come from the track.
		owner.hideRefreshSpinner();
		owner.trackInfoTitle = track.title;
		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Shoutcast text is blank on this path even when info is present.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.refreshList();
		owner.showingTrackInfo = true;
		owner.trackInfoScrollY = 0;
		owner.showDialog(2);
	}
};
