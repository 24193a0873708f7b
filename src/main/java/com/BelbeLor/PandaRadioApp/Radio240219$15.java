package com.BelbeLor.PandaRadioApp;

final class Radio240219$15
  implements Downloader.ResolveListener
{
  final Radio240219 owner;
  final AudioItem item;

  Radio240219$15(Radio240219 paramRadio240219, AudioItem paramAudioItem)
  {
    this.owner = paramRadio240219;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackMetadata localTrackMetadata)
  {
    Radio240219.access$3100(this.owner, this.item, localTrackMetadata);
  }

  @Override
  public final void onFileError(String paramString, int paramInt)
  {
    // Only codes -1 and -3 store the string on the owner; other codes are ignored.
    switch (paramInt)
    {
    case -1:
    case -3:
      this.owner.lastBadHtml = paramString;
      break;
    }
  }
}
