/*
 * Runnable for a failed track-info lookup on an Audio243845: dialog 3 is removed, then the
 * unable_to_get_track_info message is shown as a long toast.
 */
package com.Velmerel.Velmerel;

import android.widget.Toast;

				final class Audio243845TrackInfoError
				    implements Runnable {
						    final Audio243845 owner;

						    Audio243845TrackInfoError(Audio243845 audio) {
						        owner = audio;
						    }

@Override
public final void run() {
     owner.removeDialog(3);
     // A duration of 1 is Toast.LENGTH_LONG.
     Toast.makeText(owner, R.string.unable_to_get_track_info, 
											1).show();
 }

}
