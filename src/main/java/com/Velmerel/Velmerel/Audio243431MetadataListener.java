/*
 * Forwards a MetadataFetchTask outcome for one item to an Audio243431 activity. Loaded info goes
 * to showShoutcastInfo with that item, and certain failures keep their HTML.
 */
package com.Velmerel.Velmerel;

final class Audio243431MetadataListener implements MetadataFetchTask.LoadListener
{
	final Audio243431 activity;
	final AudioItem item;
	
	Audio243431MetadataListener(Audio243431 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(ShoutcastInfo r)
	{
		// Passed on unchecked.
		activity.showShoutcastInfo(item, r);
	}
	
	@Override
	public final void onError(String html, int error)
	{
		// Only error codes -1 and -3 keep the returned HTML in lastBadHtml; any other code is
		// ignored.
		switch (error)
		{
			case -3:
			case -1:
				activity.lastBadHtml = html;
			break;
		}
	}
}
