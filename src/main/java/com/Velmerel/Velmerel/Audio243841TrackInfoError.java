/*
 * Runnable for a failed track-info lookup on an Audio243841: dialog 3 is removed before the long
 * unable_to_get_track_info toast is shown over the owner.
 */
package com.Velmerel.Velmerel;

import android.widget.Toast;

final class Audio243841TrackInfoError implements Runnable
{
	final Audio243841	owner;

	Audio243841TrackInfoError(Audio243841 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// Closes dialog 3 first, then reports the failure in a long toast.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
};
