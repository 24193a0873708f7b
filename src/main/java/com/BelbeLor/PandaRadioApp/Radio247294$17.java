package com.BelbeLor.PandaRadioApp;

final class Radio247294$17 implements Runnable
{
    final Radio247294 this$0;
    final AudioItem val$item;

    Radio247294$17(Radio247294 radio247294, AudioItem audioitem)
    {
        this$0 = radio247294;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackItem = null;
        // Only the title and description are known here. The other fields are cleared so values
        // from an earlier item do not show.
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
