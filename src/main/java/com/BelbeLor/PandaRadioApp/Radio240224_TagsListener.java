/*
 * Callback for a tag lookup on Radio240224. It removes dialog 3, fills the owner's track-info
 * fields from the bound item and the lookup result, clears the pending item and task, and shows
 * dialog 2.
 */
package com.BelbeLor.PandaRadioApp;

final class Radio240224_TagsListener
	implements TrackInfoCallback
{

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		// Without track info, artist, album and year become empty. The shoutcast field is always
		// cleared; title and description come from the item.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The scroll offset restarts at 0 for every item shown.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// The task reference is dropped once its result has been used.
		owner.trackInfoTask = null;
		owner.showDialog(2);
	}

	Radio240224_TagsListener(
		final Radio240224 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	final Radio240224 owner;
	final AudioItem item;
}
