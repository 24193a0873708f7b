/*
 * Failure Runnable that holds only the owner. run touches neither the track info fields nor
 * showingTrackInfo, and dialog 2 is never opened from here.
 */
package com.BelbeLor.PandaRadioApp;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast saying track info is unavailable.
 */
final class Radio240220_TrackInfoFailure implements Runnable
{
	final Radio240220 owner;

	Radio240220_TrackInfoFailure(Radio240220 owner1)
	{
		super();
		owner = owner1;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
        Toast.makeText(owner, com.BelbeLor.PandaRadioApp.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
