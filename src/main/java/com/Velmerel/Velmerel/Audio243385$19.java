package com.Velmerel.Velmerel;

import android.widget.Toast;

final class Audio243385$19
  implements Runnable
{
  final Audio243385 this$0;

  Audio243385$19(Audio243385 audio)
  {
    this.this$0 = audio;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is removed before the long toast reports the failure.
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
