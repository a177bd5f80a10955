/*
 * Runnable for a failed track-info request: it closes dialog 3 and shows a long message.
 */
package com.Velmerel.Velmerel;

import android.widget.Toast;

final class Audio243388TrackInfoError
  implements Runnable
{
  final Audio243388 activity;
  
  Audio243388TrackInfoError(Audio243388 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    // Discards the managed dialog 3, so it is rebuilt if shown again.
    this.activity.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed before the message appears.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
