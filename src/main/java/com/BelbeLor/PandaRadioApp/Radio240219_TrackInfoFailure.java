/*
 * Failure Runnable for Radio240219. It only removes dialog 3 and shows a toast, leaving the track
 * info fields and the pending task references as they are.
 */
package com.BelbeLor.PandaRadioApp;

import android.widget.Toast;

final class Radio240219_TrackInfoFailure
  implements Runnable
{
  final Radio240219 owner;

  Radio240219_TrackInfoFailure(Radio240219 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // Dialog 3 is removed first so it does not stay up behind the message.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
