/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.Velmerel.Velmerel;

import android.widget.Toast;

final class Audio243394$19 implements Runnable {
  final Audio243394 activity;

  Audio243394$19(Audio243394 act) {
    this.activity = act;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
