/*
 * Track info result handler for Radio240220 that relies on static helpers. clearPendingInfo runs
 * before the fields are filled and applyTrackInfoFields after them, while prepareTrackInfoDialog
 * runs just before showDialog, the opposite of its place in the basic path.
 */
package com.BelbeLor.PandaRadioApp;

/**
 * Track info callback: closes dialog 3, fills the owner's fields for the item, then shows dialog
 * 2.
 */
final class Radio240220_TagsListener implements TrackInfoCallback
{
	final Radio240220 owner;
	final AudioItem item;
	
	Radio240220_TagsListener(Radio240220 owner1, AudioItem item1)
	{
		owner = owner1;
		item = item1;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		com.BelbeLor.PandaRadioApp.Radio240220.clearPendingInfo(owner);
        // The title and description come from the item whatever the result.
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values from an earlier item are not
        // shown.
        if(trackinfo != null)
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
        // Shoutcast is blanked in both outcomes.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Runs only after the last field assignment, so it sees every value for this item.
        com.BelbeLor.PandaRadioApp.Radio240220.applyTrackInfoFields(owner);
        // Set before the dialog is prepared and shown.
        owner.showingTrackInfo = true;
        com.BelbeLor.PandaRadioApp.Radio240220.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
	}
}
