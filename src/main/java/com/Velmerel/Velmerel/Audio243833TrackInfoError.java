/*
 * Runnable for a failed track info lookup on an Audio243833 owner. The toast uses duration 1,
 * which is Toast.LENGTH_LONG, and no track info field changes.
 */
package com.Velmerel.Velmerel;

import android.widget.Toast;

final class Audio243833TrackInfoError implements Runnable {
	Audio243833TrackInfoError(Audio243833 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed and a toast is shown instead of the track info.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio243833 owner;
}
