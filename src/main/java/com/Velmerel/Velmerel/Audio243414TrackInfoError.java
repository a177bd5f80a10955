/*
 * Runnable run when a track info lookup for an Audio243414 owner fails; unlike the fallback, it
 * opens no dialog 2.
 */
package com.Velmerel.Velmerel;

import android.widget.Toast;

/** failing to get track info, give up */
final class Audio243414TrackInfoError implements Runnable {

  /**
   * Owner used both for removeDialog and as the toast's context.
   */
  final Audio243414 owner;

  Audio243414TrackInfoError(Audio243414 Audio243414) {
    this.owner = Audio243414;
  }

  @Override
  public final void run() {
    // Closes dialog 3 and shows a long toast; the track info fields are left unchanged.
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
