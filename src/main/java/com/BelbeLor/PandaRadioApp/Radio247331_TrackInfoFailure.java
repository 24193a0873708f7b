/*
 * Runs when a track's tags cannot be read: it drops dialog 3 and tells the user with a long toast.
 */
package com.BelbeLor.PandaRadioApp;

import android.widget.Toast;

final class Radio247331_TrackInfoFailure implements Runnable{
	
	Radio247331_TrackInfoFailure(Radio247331 radio){
		this.radio = radio;
	}

	@Override
	public final void run(){
         radio.removeDialog(3);
         // Closes dialog 3 first.
         Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
     }

    final Radio247331 radio;
}
