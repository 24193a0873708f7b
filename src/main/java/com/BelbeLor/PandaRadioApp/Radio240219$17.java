package com.BelbeLor.PandaRadioApp;

final class Radio240219$17
  implements Runnable
{
  final Radio240219 owner;
  final AudioItem item;

  Radio240219$17(Radio240219 paramRadio240219, AudioItem paramAudioItem)
  {
    this.owner = paramRadio240219;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Fallback with no metadata: only the item's title and description are shown, and the other
    // fields are blanked so earlier values do not remain.
    this.owner.removeDialog(3);
    this.owner.trackInfoTask = null;
    this.owner.trackInfoItem = null;
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
