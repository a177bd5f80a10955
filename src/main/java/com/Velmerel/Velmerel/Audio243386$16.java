package com.Velmerel.Velmerel;

/**
 * Forwards a metadata result for item to the outer activity; errors only record their text in
 * lastBadHtml.
 */
final class Audio243386$16
implements MetadataFetchTask.LoadListener
{
    Audio243386$16(Audio243386 audio243386, AudioItem audioitem) {
        this$0 = audio243386;
        item = audioitem;
    }

    final Audio243386 this$0;
    final AudioItem item;

    @Override
    public final void onLoaded(ShoutcastInfo info) {
        this$0.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String error, int byteCount) {
        // Only byteCount -1 and -3 keep the error text; any other value is ignored.
        switch (byteCount) {
            case -1:
                this$0.lastBadHtml = error;
                return;

            case -3:
                this$0.lastBadHtml = error;
                return;
        }
    }
}
