/*
 * Routes the MetadataFetchTask outcome for one item to an Audio243835 object. Loaded info goes to
 * showTrackInfo, and failures with code -3 or -1 store their text in lastTrackInfoHtml.
 */
package com.Velmerel.Velmerel;

final class Audio243835MetadataListener implements MetadataFetchTask.LoadListener {
    /**
     * Object that receives both the loaded info and any stored failure text.
     */
    final Audio243835 outer;
    final AudioItem item;

    Audio243835MetadataListener(Audio243835 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastInfo)
    {
        // Hands the loaded info to the outer object together with the item captured at
        // construction.
        outer.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String url, int code) {
        // Only these status codes keep the message.
        switch (code)
        {
            case -3:
            case -1:
                // A later message with either code replaces the stored one.
                outer.lastTrackInfoHtml = url;
                break;
            default:
                break;
        }
    }
}
