/*
 * Stream-stats listener for Radio247294 that holds one item. A resolved StreamStats goes to
 * owner.showTrackInfo with that item, and errors only ever touch owner.lastBadHtml.
 */
package com.BelbeLor.PandaRadioApp;

final class Radio247294_StatsListener implements MetadataFetchTask.ResolveListener
{
    final Radio247294 owner;
    final AudioItem item;

    Radio247294_StatsListener(Radio247294 radio247294, AudioItem audioitem)
    {
        owner = radio247294;
        item = audioitem;
    }

    @Override
    public final void onResolved(StreamStats trackmetadata)
    {
        // The item is the one captured at construction, so a late result is shown with the item it
        // was requested for.
        owner.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the text s in lastBadHtml. Any other code leaves it
        // unchanged.
        if (i != -3 && i != -1)
        {
            return;
        } else
        {
            owner.lastBadHtml = s;
            return;
        }
    }
}
