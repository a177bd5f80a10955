/*
 * Runnable that opens dialog 2 of an Audio243841 for one track without fetched metadata, taking
 * title and description from the track and blanking every other track-info field.
 */
package com.Velmerel.Velmerel;

final class Audio243841TrackInfoFallback implements Runnable
{
	final Audio243841	owner;
	final AudioItem		track;

	Audio243841TrackInfoFallback(Audio243841 owner, AudioItem track)
	{
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Same fill as with fetched info but without metadata. Here the refresh runs before the
		// fields are set.
		owner.hideRefreshSpinner();
		// The scroll offset is reset before the fields here, while the listener resets it last;
		// both leave it at 0 before showDialog.
		owner.trackInfoScrollY = 0;
		owner.trackInfoTitle = track.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.refreshList();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
};
