package com.BelbeLor.PandaRadioApp;

final class Radio247294$15 implements MetadataFetchTask.ResolveListener
{
    final Radio247294 this$0;
    final AudioItem val$item;

    Radio247294$15(Radio247294 radio247294, AudioItem audioitem)
    {
        this$0 = radio247294;
        val$item = audioitem;
    }

    @Override
    public final void onResolved(StreamStats trackmetadata)
    {
        this$0.showTrackInfo(val$item, trackmetadata);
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
            this$0.lastBadHtml = s;
            return;
        }
    }
}
