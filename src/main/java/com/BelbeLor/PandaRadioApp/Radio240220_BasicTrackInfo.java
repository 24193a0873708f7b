/*
 * Runnable that uses Radio240220's static helpers around the field writes: clearPendingInfo and
 * prepareTrackInfoDialog run first, applyTrackInfoFields runs after, then the flag is set and
 * dialog 2 opens.
 */
package com.BelbeLor.PandaRadioApp;

/**
 * Fallback with no lookup result: shows only the item's title and description.
 */
final class Radio240220_BasicTrackInfo implements Runnable
{
	final Radio240220 owner;
	final AudioItem item;
	
	Radio240220_BasicTrackInfo(Radio240220 owner1, AudioItem item1)
	{
		owner = owner1;
		item = item1;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
        // The helpers are static and take the owner as their argument.
        com.BelbeLor.PandaRadioApp.Radio240220.clearPendingInfo(owner);
        // Here the dialog is prepared before the fields are filled, the reverse of the callback
        // path.
        com.BelbeLor.PandaRadioApp.Radio240220.prepareTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked, so nothing from an earlier item is shown.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        com.BelbeLor.PandaRadioApp.Radio240220.applyTrackInfoFields(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}
}
