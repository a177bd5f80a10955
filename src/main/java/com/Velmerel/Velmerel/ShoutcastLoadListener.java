package com.Velmerel.Velmerel;

/**
 * Passes the stream info for one item, fixed at construction, to the activity's track info dialog.
 */
final class ShoutcastLoadListener implements MetadataTask.LoadListener
{
	final Audio243300	activity;
	final AudioItem	item;

	ShoutcastLoadListener(Audio243300 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	/*
	 * LoadListener
	 */

	@Override
	public final void onLoaded(ShoutcastInfo streamInfo)
	{
		activity.showTrackInfoDialog(item, streamInfo);
	}

	@Override
	public final void onError(String html, int code)
	{
		// only these error codes keep the returned text
		switch (code)
		{
			// Every other error code drops the text without touching lastBadHtml.
			case -3:
			case -1:
				activity.lastBadHtml = html;
				break;
			default:
				break;
		}
	}
}
