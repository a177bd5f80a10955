package com.Velmerel.Velmerel;

final class Audio243835MetadataListener implements MetadataFetchTask.LoadListener {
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
    public final void onError(String s, int i) {
        // Only these status codes keep the message.
        switch (i)
        {
            case -3:
            case -1:
                // A later message with either code replaces the stored one.
                outer.lastTrackInfoHtml = s;
                break;
            default:
                break;
        }
    }
}
