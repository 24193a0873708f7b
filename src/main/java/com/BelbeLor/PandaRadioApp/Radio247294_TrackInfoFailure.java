/*
 * Runnable for a failed Radio247294 lookup: it removes dialog 3 and shows a long toast, leaving
 * the owner's fields unchanged.
 */
package com.BelbeLor.PandaRadioApp;

import android.widget.Toast;

final class Radio247294_TrackInfoFailure implements Runnable
{
    final Radio247294 owner;

    Radio247294_TrackInfoFailure(Radio247294 radio247294)
    {
        owner = radio247294;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
