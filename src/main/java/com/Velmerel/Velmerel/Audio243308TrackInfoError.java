/*
 * Runnable that the activity runs when a track-info request fails.
 */
package com.Velmerel.Velmerel;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio243308TrackInfoError implements Runnable {
	final Audio243308 outer;

	Audio243308TrackInfoError(Audio243308 audio)
	{
		this.outer = audio;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is discarded before the message, so it does not stay over the toast.
		this.outer.removeDialog(3);

		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
