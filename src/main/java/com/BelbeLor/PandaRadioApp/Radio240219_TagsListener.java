/*
 * Callback for one item's track info result on Radio240219. It removes dialog 3, clears the
 * pending task, and fills the title and description along with the artist, album and year when
 * present. It then resets the scroll, raises showingTrackInfo, clears trackInfoItem and opens
 * dialog 2.
 */
package com.BelbeLor.PandaRadioApp;

final class Radio240219_TagsListener
  implements TrackInfoCallback
{
  final Radio240219 owner;
  final AudioItem item;

  Radio240219_TagsListener(Radio240219 owner, AudioItem audioItem)
  {
    this.owner = owner;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.owner.removeDialog(3);
    this.owner.trackInfoTask = null;
    this.owner.trackInfoTitle = this.item.title;
    // Without track info the fields are blanked rather than kept, so values from a previously
    // shown track do not appear.
    if (info != null)
    {
      this.owner.trackInfoArtist = info.artist;
      this.owner.trackInfoAlbum = info.album;
      this.owner.trackInfoYear = info.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    // Always cleared here, for either outcome.
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    // Set before showDialog(2).
    this.owner.showingTrackInfo = true;
    // trackInfoItem is cleared only after all fields are set, whereas the basic path clears it at
    // the start.
    this.owner.trackInfoItem = null;
    this.owner.showDialog(2);
  }
}
