/*
 * Passes the outcome of one track's metadata fetch to its Audio243841 owner. A loaded
 * ShoutcastInfo goes to onTrackInfoReady along with the stored track, and a failure can only touch
 * the owner's lastBadHtml.
 */
package com.Velmerel.Velmerel;

final class Audio243841MetadataListener implements MetadataFetchTask.LoadListener
{
	final Audio243841	owner;
	final AudioItem		track;

	Audio243841MetadataListener(Audio243841 owner, AudioItem track)
	{
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void onLoaded(ShoutcastInfo info)
	{
		owner.onTrackInfoReady(track, info);
	}

	@Override
	public final void onError(String html, int status)
	{
		// Only statuses -3 and -1 keep the returned html in lastBadHtml. Other errors are ignored.
		switch(status)
		{
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
};
