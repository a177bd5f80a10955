/*
 * Passes metadata fetch results for one AudioItem to Audio243299: a successful load shows track
 * info with that metadata, and error codes -3 or -1 store the failing URL in lastBadHtml.
 */
package com.Velmerel.Velmerel;

final class Audio243299MetadataListener implements MetadataFetchTask.LoadListener {

	final Audio243299 activity;
	final AudioItem item;
	
	Audio243299MetadataListener(final Audio243299 audio, AudioItem i) {
		activity = audio;
		item = i;
	}
	
	@Override
	public final void onLoaded(ShoutcastInfo metadata) {
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int errorStatusCode) {
    	switch (errorStatusCode) {
			case -3:
			case -1:
				 activity.lastBadHtml = url;
    			 break;
    	 }
	}
	
}
