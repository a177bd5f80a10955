package com.Velmerel.Velmerel;

import android.widget.Toast;

final class Audio243306$19
  implements Runnable
{
  final Audio243306 activity;

  Audio243306$19(Audio243306 paramAudio243306)
  {
    this.activity = paramAudio243306;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
