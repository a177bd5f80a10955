/*
 * Hands a metadata fetch's outcome for one item to the activity. Stream info goes to
 * showTrackInfo, and the error text is stored only for the codes below.
 */
package com.Velmerel.Velmerel;

/**
 * Listener for a metadata fetch on behalf of one item.
 */
final class Audio243308MetadataListener implements MetadataFetchTask.LoadListener {
    final Audio243308 outer;
    final AudioItem item;

    Audio243308MetadataListener(Audio243308 audio, AudioItem item)
    {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo info)
    {
        // Passes the item along so the activity shows the info under the right entry.
        this.outer.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml; every other code is
        // dropped.
        switch (code)
        {
        case -3:
        case -1:
            // Replaces whatever lastBadHtml held before.
            this.outer.lastBadHtml = html;
            break;
        default:
            break;
        }
    }
}
