/*
 * Removes dialog 3 from audio and shows a long toast with the unable_to_get_track_info string,
 * using audio as context.
 */
package com.Velmerel.Velmerel;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable {
	final Audio243396 audio;

	TrackInfoErrorNotifier(Audio243396 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
