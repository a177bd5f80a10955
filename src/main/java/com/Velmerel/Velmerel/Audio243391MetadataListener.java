/*
 * Callback for a metadata fetch of one item. Loaded info goes to the activity's showTrackInfo;
 * errors at most store their text on the activity.
 */
package com.Velmerel.Velmerel;

final class Audio243391MetadataListener implements MetadataFetchTask.LoadListener {
   final Audio243391 outer;
   final AudioItem item;

   Audio243391MetadataListener(Audio243391 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onLoaded(ShoutcastInfo info) {
      // The item is passed along so the info is shown for the right entry.
      this.outer.showTrackInfo(this.item, info);
   }

   @Override
   public final void onError(String html, int code) {
      // For -3 and -1 the returned html is kept in lastBadHtml; -2 and every other code are
      // ignored.
      switch(code) {
      case -3:
      case -1:
         this.outer.lastBadHtml = html;
         return;
      case -2:
      default:
      }
   }
}
