/*
 * Runnable for a failed track-info lookup on an Audio243842: it removes dialog 3, then shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.Velmerel.Velmerel;

import android.widget.Toast;

final class Audio243842TrackInfoError implements Runnable {

	final Audio243842 owner;

	Audio243842TrackInfoError(final Audio243842 audio243842) {
		this.owner = audio243842;
	}

	@Override // java.lang.Runnable
	public final void run() {
		this.owner.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}
}
