package com.BelbeLor.PandaRadioApp;

final class Radio247294$16 implements TrackInfoCallback
{
    final Radio247294 this$0;
    final AudioItem val$item;

    Radio247294$16(Radio247294 radio247294, AudioItem audioitem)
    {
        this$0 = radio247294;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = val$item.title;
        // A null trackinfo gives empty strings, so the dialog shows blanks rather than stale
        // values from an earlier item.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingTrackItem = null;
        // Every trackInfo field is set before showDialog(2), so the dialog is built from this
        // item's values.
        this$0.showDialog(2);
    }
}
