package com.BelbeLor.PandaRadioApp;

final class Radio240219$16
  implements TrackInfoCallback
{
  final Radio240219 owner;
  final AudioItem item;

  Radio240219$16(Radio240219 paramRadio240219, AudioItem paramAudioItem)
  {
    this.owner = paramRadio240219;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.trackInfoTask = null;
    this.owner.trackInfoTitle = this.item.title;
    // Without track info the fields are blanked rather than kept, so values from a previously
    // shown track do not appear.
    if (paramTrackInfo != null)
    {
      this.owner.trackInfoArtist = paramTrackInfo.artist;
      this.owner.trackInfoAlbum = paramTrackInfo.album;
      this.owner.trackInfoYear = paramTrackInfo.year;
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
    this.owner.trackInfoItem = null;
    this.owner.showDialog(2);
  }
}
