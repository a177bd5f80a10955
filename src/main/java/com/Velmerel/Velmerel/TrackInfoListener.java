/*
 * A one-method callback through which a finished tag lookup hands back its result.
 */
package com.Velmerel.Velmerel;

/**
 * Receives the tags read by AssetInfoTask or FileInfoTask on the main thread; null means no tags.
 */
public interface TrackInfoListener
{
	void onTrackInfo(TrackInfo info);
}
