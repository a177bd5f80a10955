/*
 * Runnable that runs the activity's track-info display without looked-up tags.
 */
package com.Velmerel.Velmerel;

/**
 * Shows track info for an item using only its title and description, with every other field blank.
 */
final class Audio243308TrackInfoFallback implements Runnable {
	final Audio243308 outer;
	final AudioItem item;

	Audio243308TrackInfoFallback(Audio243308 audio, AudioItem item)
	{
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is discarded first, so it is not left open under dialog 2.
		this.outer.removeDialog(3);

		// Hidden before the fields change, so the refresh action ends on this path too.
		this.outer.hideRefreshAction();

		// Reset to 0 before dialog 2 is shown for the new item.
		this.outer.trackInfoScrollY = 0;
		this.outer.trackInfoTitle = this.item.title;
		// Blanked so values from a previously shown item do not carry over.
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;

		// Refreshed only after all fields hold this item's values.
		this.outer.refreshPlaylistView();

		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
