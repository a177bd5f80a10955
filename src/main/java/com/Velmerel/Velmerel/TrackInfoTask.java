/*
 * Base for background lookups that take one parameter and return one result. Subclasses supply
 * load, the only part that runs off the main thread.
 */
package com.Velmerel.Velmerel;

import android.os.AsyncTask;

/**
 * Background task that fetches the info shown in the track info dialog. Screens hold the running
 * one so they can cancel it; a cancelled task calls no listener.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R>
{
	@Override
	protected final R doInBackground(P... params)
	{
		// Only the first parameter is used, so execute must be given at least one.
		return load(params[0]);
	}

	/** Runs on the background thread. */
	abstract R load(P param);
}
