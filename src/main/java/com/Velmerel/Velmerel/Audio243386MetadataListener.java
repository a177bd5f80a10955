/*
 * Forwards loaded stream info for one item to the activity's showTrackInfo.
 */
package com.Velmerel.Velmerel;

/**
 * Forwards a metadata result for item to the outer activity; errors only record their text in
 * lastBadHtml.
 */
final class Audio243386MetadataListener
implements MetadataFetchTask.LoadListener
{
    /**
     * The constructor only stores the two references used by the callbacks.
     */
    Audio243386MetadataListener(Audio243386 audio243386, AudioItem audioitem) {
        activity = audio243386;
        item = audioitem;
    }

    final Audio243386 activity;
    final AudioItem item;

    @Override
    public final void onLoaded(ShoutcastInfo info) {
        // The item is passed along so the activity knows which entry the info belongs to.
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -1 and -3 keep the url; any other code is ignored.
        switch (code) {
            // Codes -1 and -3 take the same action; each overwrites any earlier stored text.
            case -1:
                activity.lastBadHtml = url;
                return;

            case -3:
                activity.lastBadHtml = url;
                return;
        }
    }
}
