/*
 * Runnable that ends a failed track info lookup for an Audio243397 owner by closing dialog 3 and
 * showing a long toast.
 */
package com.Velmerel.Velmerel;

import android.widget.Toast;

/**
 * Runs when getting the track info fails 
 */
final class Audio243397TrackInfoError implements Runnable {
    /**
     * Owner whose dialog is closed and which supplies the toast's context.
     */
    final Audio243397 owner;

	Audio243397TrackInfoError(Audio243397 audio243397) {
		this.owner = audio243397;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Only dialog 3 is removed; no track info dialog is shown when fetching fails.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
