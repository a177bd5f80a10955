package com.Velmerel.Velmerel;

import android.widget.Toast;

final class Audio243386$19
implements Runnable
{
    Audio243386$19(Audio243386 audio243386) {
        this$0 = audio243386;
    }

    final Audio243386 this$0;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Replaces dialog 3 with a toast; 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
