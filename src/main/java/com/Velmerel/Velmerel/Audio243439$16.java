package com.Velmerel.Velmerel;

final class Audio243439$16
  implements MetadataFetchTask.LoadListener
{

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastinfo)
    {
        this$0.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the page text. Any other code returns without storing it.
        switch(i)
        {
        default:
            return;

        case -3: 
        case -1: 

        } 
        
        // Store the most recent bad page just in case...
        this$0.lastBadHtml = s;
    }

    Audio243439$16(Audio243439 audio243439, AudioItem audioitem)
    {
        this$0 = audio243439;
        item = audioitem;
    }

    final Audio243439 this$0;
    final AudioItem item;
}
