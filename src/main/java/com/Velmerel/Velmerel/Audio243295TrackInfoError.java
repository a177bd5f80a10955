/*
 * Runnable that removes dialog 3 from Audio243295 and shows a long toast saying the track info
 * could not be fetched.
 */
package com.Velmerel.Velmerel;

import android.widget.Toast;

final class Audio243295TrackInfoError implements Runnable {

	final Audio243295 activity;
	
	Audio243295TrackInfoError(final Audio243295 audio) {
		activity = audio;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show(); 
	}
	
}
