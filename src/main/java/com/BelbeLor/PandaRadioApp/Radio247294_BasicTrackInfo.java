/*
 * Runnable that shows dialog 2 on Radio247294 for an item without a lookup result. It uses only
 * the item's own title and description.
 */
package com.BelbeLor.PandaRadioApp;

final class Radio247294_BasicTrackInfo implements Runnable
{
    final Radio247294 owner;
    final AudioItem item;

    Radio247294_BasicTrackInfo(Radio247294 radio247294, AudioItem audioitem)
    {
        owner = radio247294;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Both trackInfoTask and pendingTrackItem are nulled, so the owner keeps no reference to
        // an outstanding lookup or item.
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        // Only the title and description are known here. The other fields are cleared so values
        // from an earlier item do not show.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll offset goes back to 0 for the new content.
        owner.trackInfoScrollY = 0;
        // showingTrackInfo is true before showDialog(2) runs.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
