/*
 * Runnable for a failed track info lookup on an Audio243439 activity. Dialog 3 is closed and a
 * long toast reports the failure, with no track info field changed.
 */
package com.Velmerel.Velmerel;

import android.widget.Toast;

final class Audio243439TrackInfoError
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, com.Velmerel.Velmerel.R.string.unable_to_get_track_info, 1).show();
    }

    Audio243439TrackInfoError(Audio243439 audio243439)
    {
        activity = audio243439;
    }

    final Audio243439 activity;
}
