package com.Velmerel.Velmerel;

import android.widget.Toast;

final class Audio243305$19
  implements Runnable
{
  final Audio243305 activity;

  Audio243305$19(Audio243305 paramAudio243305)
  {
    this.activity = paramAudio243305;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
