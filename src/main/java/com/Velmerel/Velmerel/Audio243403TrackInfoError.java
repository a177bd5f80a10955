/*
 * Runnable for a failed track info lookup on an Audio243403 owner. It closes dialog 3 and shows a
 * long toast, leaving the track info fields as they were.
 */
package com.Velmerel.Velmerel;

import android.widget.Toast;

/**
 * Runs when getting the track info fails 
 */
final class Audio243403TrackInfoError implements Runnable {
    final Audio243403 owner;

	Audio243403TrackInfoError(Audio243403 audio243403) {
		this.owner = audio243403;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Only dialog 3 is removed; no track info dialog is shown when fetching fails.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
