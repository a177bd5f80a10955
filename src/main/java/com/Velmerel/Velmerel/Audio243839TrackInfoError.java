/*
 * Dismisses dialog 3 on outer and shows a long toast saying the track info could not be fetched.
 */
package com.Velmerel.Velmerel;

import android.widget.Toast;

final class Audio243839TrackInfoError implements Runnable {
    final Audio243839 outer;

    Audio243839TrackInfoError(Audio243839 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
