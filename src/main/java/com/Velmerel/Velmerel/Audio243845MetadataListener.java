/*
 * Passes the outcome of one item's MetadataFetchTask back to its Audio243845 owner. onLoaded
 * forwards the item and ShoutcastInfo to showTrackInfo, while onError can only replace the owner's
 * lastBadHtml.
 */
package com.Velmerel.Velmerel;

				final class Audio243845MetadataListener implements MetadataFetchTask.LoadListener {
				    final Audio243845 owner;
				    final AudioItem item;
				    
				    Audio243845MetadataListener(Audio243845 audio, AudioItem audioitem) {
				        owner = audio;
				        item = audioitem;
				    }

 @Override
 public final void onLoaded(ShoutcastInfo shoutcastinfo) {
         owner.showTrackInfo(item, shoutcastinfo);
     }

 /**
  * Only ids -1 and -3 record the failed URL in lastBadHtml; any other id is ignored.
  */
 @Override
 public final void onError(String url, int code) {
         switch(code) {
         case -1:
         case -3:
             owner.lastBadHtml = url;
             break;
         }
     }

}
