/*
 * Runnable for a failed track info lookup on an Audio243835 object. It closes dialog 3 and shows a
 * toast with duration 1, which is Toast.LENGTH_LONG.
 */
package com.Velmerel.Velmerel;

import android.widget.Toast;

final class Audio243835TrackInfoError implements Runnable {
    final Audio243835 outer;

    Audio243835TrackInfoError(Audio243835 outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Shown after dialog 3 is removed.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
