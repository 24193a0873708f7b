/*
 * Runnable that writes one item's title and description straight into Radio240219's track info
 * fields. It clears the pending task and item references and then opens dialog 2.
 */
package com.BelbeLor.PandaRadioApp;

final class Radio240219_BasicTrackInfo
  implements Runnable
{
  final Radio240219 owner;
  final AudioItem item;

  Radio240219_BasicTrackInfo(Radio240219 owner, AudioItem audioItem)
  {
    this.owner = owner;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    // Fallback with no metadata: only the item's title and description are shown, and the other
    // fields are blanked so earlier values do not remain.
    this.owner.removeDialog(3);
    // Both the task and the item are cleared at the start here, while the tags listener clears
    // trackInfoItem only just before showDialog(2).
    this.owner.trackInfoTask = null;
    this.owner.trackInfoItem = null;
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    // Resets trackInfoScrollY to 0, as the tags listener also does.
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
