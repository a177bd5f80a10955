/*
 * Ends a failed track-info request for the activity: dialog 3 is removed and a message shown.
 */
package com.Velmerel.Velmerel;

import android.widget.Toast;

final class Audio243386TrackInfoError
implements Runnable
{
    /**
     * Keeps the activity so run can close its dialog and show the toast on it.
     */
    Audio243386TrackInfoError(Audio243386 audio243386) {
        activity = audio243386;
    }

    final Audio243386 activity;

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Replaces dialog 3 with a toast; 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
