package com.BelbeLor.PandaRadioApp;

import android.widget.Toast;

final class Radio247331_TrackInfoFailure implements Runnable{
	
	Radio247331_TrackInfoFailure(Radio247331 radio){
		this.radio = radio;
	}

	@Override
	public final void run(){
         radio.removeDialog(3);
         // Closes dialog 3 first. Duration 1 is Toast.LENGTH_LONG.
         Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
     }

    final Radio247331 radio;
}
