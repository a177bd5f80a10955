/*
 * Passes the metadata fetch result for one item to outer: a loaded ShoutcastInfo goes to
 * showTrackInfo, while an error only records the returned HTML.
 */
package com.Velmerel.Velmerel;

final class Audio243839LoadListener implements MetadataFetchTask.LoadListener {
    final Audio243839 outer;
    final AudioItem item;

    Audio243839LoadListener(Audio243839 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onLoaded(ShoutcastInfo info) {
        outer.showTrackInfo(item, info);
    }

    @Override
    public void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the HTML in lastBadHtml; any other code is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                outer.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
