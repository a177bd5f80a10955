package com.Velmerel.Velmerel;

/**
 * Listener for a metadata fetch on behalf of one item.
 */
final class Audio243308$16 implements MetadataFetchTask.LoadListener {
    final Audio243308 outer;
    final AudioItem val$item;

    Audio243308$16(Audio243308 audio, AudioItem item)
    {
        this.outer = audio;
        this.val$item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo info)
    {
        this.outer.showTrackInfo(this.val$item, info);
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
            this.outer.lastBadHtml = html;
            break;
        default:
            break;
        }
    }
}
