/*
 * Runnable that opens dialog 2 on Radio240224 for an item shown without any lookup result, filled
 * only from the item itself.
 */
package com.BelbeLor.PandaRadioApp;

final class Radio240224_BasicTrackInfo
	implements Runnable
{

	@Override
	public final void run()
	{
		// Same display as with track info, but artist, album, year and shoutcast are always empty.
		owner.removeDialog(3);
		// Nulling both pendingTrackItem and trackInfoTask leaves the owner with no outstanding
		// item or lookup.
		owner.pendingTrackItem = null;
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The scroll offset returns to 0 for each item shown.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	Radio240224_BasicTrackInfo(
		final Radio240224 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	final Radio240224 owner;
	final AudioItem item;
}
