/*
 * Receives one item's metadata fetch result. onResolved forwards the StreamStats and the captured
 * item to showTrackInfo, and onError may store its string parameter in lastBadHtml.
 */
package com.BelbeLor.PandaRadioApp;

final class Radio240219_StatsListener
  implements MetadataFetchTask.ResolveListener
{
  final Radio240219 owner;
  final AudioItem item;

  Radio240219_StatsListener(Radio240219 owner, AudioItem audioItem)
  {
    this.owner = owner;
    this.item = audioItem;
  }

  @Override
  public final void onResolved(StreamStats localTrackMetadata)
  {
    this.owner.showTrackInfo(this.item, localTrackMetadata);
  }

  @Override
  public final void onError(String url, int error)
  {
    // Only codes -1 and -3 store the string on the owner; other codes are ignored.
    switch (error)
    {
    case -1:
    case -3:
      // A later matching error overwrites the value stored here.
      this.owner.lastBadHtml = url;
      break;
    }
  }
}
