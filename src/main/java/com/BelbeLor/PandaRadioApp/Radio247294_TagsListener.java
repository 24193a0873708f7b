/*
 * Handles the end of a tag lookup on Radio247294. It removes dialog 3 and copies artist, album and
 * year from the TrackInfo, or blanks them on null. It takes title and description from the item,
 * then shows dialog 2.
 */
package com.BelbeLor.PandaRadioApp;

final class Radio247294_TagsListener implements TrackInfoCallback
{
    final Radio247294 owner;
    final AudioItem item;

    Radio247294_TagsListener(Radio247294 radio247294, AudioItem audioitem)
    {
        owner = radio247294;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        // Dropping trackInfoTask here marks the lookup as finished before any field is written.
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // A null trackinfo gives empty strings, so the dialog shows blanks rather than stale
        // values from an earlier item.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // A tag lookup gives no shoutcast data, so this field is blanked on every call.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll offset restarts at 0 for each item.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackItem = null;
        // Every trackInfo field is set before showDialog(2), so the dialog is built from this
        // item's values.
        owner.showDialog(2);
    }
}
