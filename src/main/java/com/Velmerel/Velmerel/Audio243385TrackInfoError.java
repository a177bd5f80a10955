/*
 * Ends a failed track-info request by closing dialog 3 and showing a message.
 */
package com.Velmerel.Velmerel;

import android.widget.Toast;

final class Audio243385TrackInfoError
  implements Runnable
{
  final Audio243385 activity;

  Audio243385TrackInfoError(Audio243385 audio)
  {
    this.activity = audio;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is removed before the long toast reports the failure.
    this.activity.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
