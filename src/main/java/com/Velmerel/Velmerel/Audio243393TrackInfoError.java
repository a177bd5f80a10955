/*
 * Failure handler that closes dialog 3 and tells the user the track info could not be read; no
 * track info field is changed.
 */
package com.Velmerel.Velmerel;

import android.widget.Toast;

final class Audio243393TrackInfoError implements Runnable {
  final Audio243393 activity;

  Audio243393TrackInfoError(Audio243393 act) {
    this.activity = act;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    // Closes dialog 3 and reports the failure with a long toast.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
