/*
 * Runnable for a failed track info lookup on an Audio243431 activity. It closes dialog 3 and shows
 * a long toast, changing no track info field.
 */
package com.Velmerel.Velmerel;

import android.widget.Toast;

final class Audio243431TrackInfoError implements Runnable
{
	final Audio243431 activity;
	
	Audio243431TrackInfoError(Audio243431 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		// Dialog 3 is removed before the failure toast, as in the other paths.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
