package com.BelbeLor.PandaRadioApp;

final class Radio240219$15
  implements MetadataFetchTask.ResolveListener
{
  final Radio240219 owner;
  final AudioItem item;

  Radio240219$15(Radio240219 paramRadio240219, AudioItem paramAudioItem)
  {
    this.owner = paramRadio240219;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResolved(StreamStats localTrackMetadata)
  {
    this.owner.showTrackInfo(this.item, localTrackMetadata);
  }

  @Override
  public final void onError(String paramString, int paramInt)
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
