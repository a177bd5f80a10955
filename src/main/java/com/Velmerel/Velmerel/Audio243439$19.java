package com.Velmerel.Velmerel;

import android.widget.Toast;

final class Audio243439$19
    implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, com.Velmerel.Velmerel.R.string.unable_to_get_track_info, 1).show();
    }

    Audio243439$19(Audio243439 audio243439)
    {
        this$0 = audio243439;
    }

    final Audio243439 this$0;
}
