/*
 * Ends a failed track-info request by removing dialog 3 and showing the unable_to_get_track_info
 * message.
 */
package com.Velmerel.Velmerel;

import android.widget.Toast;

final class Audio243305TrackInfoError
  implements Runnable
{
  final Audio243305 activity;

  Audio243305TrackInfoError(Audio243305 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
