package com.Velmerel.Velmerel;

/**
 * Passes the stream info for one item, fixed at construction, to the activity's track info dialog.
 * Serves Audio243300 (activity) and Audio243396 (audio); the other field stays null.
 */
final class ShoutcastLoadListener implements MetadataFetchTask.LoadListener
{
	final Audio243300	activity;
	final Audio243396	audio;
	final AudioItem	item;

	ShoutcastLoadListener(Audio243300 activity, AudioItem item)
	{
		this.activity = activity;
		this.audio = null;
		this.item = item;
	}

	ShoutcastLoadListener(Audio243396 audio, AudioItem item)
	{
		this.activity = null;
		this.audio = audio;
		this.item = item;
	}

	/*
	 * LoadListener
	 */

	@Override
	public final void onLoaded(ShoutcastInfo streamInfo)
	{
		if (activity != null)
			activity.showTrackInfo(item, streamInfo);
		else
			audio.showTrackInfo(item, streamInfo);
	}

	/**
	 * Only error codes -3 and -1 keep the failing HTML on lastBadHtml; other codes are
	 * ignored.
	 */
	@Override
	public final void onError(String html, int code)
	{
		// only these error codes keep the returned text
		switch (code)
		{
			// Every other error code drops the text without touching lastBadHtml.
			case -3:
			case -1:
				if (activity != null)
					activity.lastBadHtml = html;
				else
					audio.lastBadHtml = html;
				break;
			default:
				break;
		}
	}
}
