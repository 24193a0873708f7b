package com.BelbeLor.PandaRadioApp;

final class Radio240224$17
	implements Runnable
{

	@Override
	public final void run()
	{
		// Same display as with track info, but artist, album, year and shoutcast are always empty.
		owner.removeDialog(3);
		Radio240224.access$5200(owner);
		Radio240224.access$5400(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio240224.access$5000(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	Radio240224$17(
		final Radio240224 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	final Radio240224 owner;
	final AudioItem item;
}
