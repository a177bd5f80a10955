/*
 * Callback for a metadata fetch: a result goes, with the bound activity and item, to
 * Audio243421.access$3100; errors -3 and -1 keep the HTML in lastBadHtml, and other errors are
 * dropped.
 */
package com.Velmerel.Velmerel;

final class Audio243421$16 implements MetadataFetchTask.LoadListener
{
	final Audio243421 activity;
	final AudioItem item;
	
	Audio243421$16(Audio243421 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(ShoutcastInfo r)
	{
		Audio243421.access$3100(activity, item, r);
	}
	
	@Override
	public final void onError(String html, int error)
	{
		switch (error)
		{
			case -3:
			case -1:
				activity.lastBadHtml = html;
			break;
		}
	}
}
