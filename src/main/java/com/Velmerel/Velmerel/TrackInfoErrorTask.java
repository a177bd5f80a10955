/*
 * When run, removes dialog 3 from the activity and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.Velmerel.Velmerel;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
	final Audio243300	activity;

	TrackInfoErrorTask(Audio243300 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
