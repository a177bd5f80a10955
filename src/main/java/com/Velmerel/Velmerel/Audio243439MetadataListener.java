/*
 * MetadataFetchTask listener for one item of an Audio243439 activity. Loaded info goes to
 * showTrackInfo with that item, and some failures keep their page text on the activity.
 */
package com.Velmerel.Velmerel;

final class Audio243439MetadataListener
  implements MetadataFetchTask.LoadListener
{

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastinfo)
    {
        activity.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 keep the page text. Any other code returns without storing it.
        switch(code)
        {
        default:
            return;

        // These two labels have no statements, so they leave the switch and reach the assignment
        // below it.
        case -3: 
        case -1: 

        } 
        
        // Store the most recent bad page just in case...
        activity.lastBadHtml = url;
    }

    Audio243439MetadataListener(Audio243439 audio243439, AudioItem audioitem)
    {
        activity = audio243439;
        item = audioitem;
    }

    final Audio243439 activity;
    final AudioItem item;
}
