/*
 * Runnable for a failed track-info request: it closes dialog 3 and shows a message.
 */
package com.Velmerel.Velmerel;

import android.widget.Toast;

final class Audio243391TrackInfoError implements Runnable {
   final Audio243391 outer;

   Audio243391TrackInfoError(Audio243391 outer) {
      this.outer = outer;
   }

   @Override
   public final void run() {
      // Dialog 3 is discarded before the toast so it does not stay open.
      this.outer.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
   }
}
