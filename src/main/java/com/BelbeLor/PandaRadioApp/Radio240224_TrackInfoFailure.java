/*
 * Runnable run when a Radio240224 track-info lookup fails. It shows a long toast of
 * R.string.unable_to_get_track_info and leaves the track-info fields and pendingTrackItem as they
 * were.
 */
package com.BelbeLor.PandaRadioApp;

import android.widget.Toast;

final class Radio240224_TrackInfoFailure
	implements Runnable
{

	@Override
	public final void run()
	{
		// Dialog 3 is dismissed before the failure toast is shown.
		owner.removeDialog(3);
		Toast.makeText(owner,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}

	Radio240224_TrackInfoFailure(
		final Radio240224 owner)
	{
		this.owner = owner;
	}

	final Radio240224 owner;
}
