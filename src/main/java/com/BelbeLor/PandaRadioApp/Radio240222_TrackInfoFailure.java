package com.BelbeLor.PandaRadioApp;

import android.widget.Toast;

    final class Radio240222_TrackInfoFailure implements Runnable {
        final Radio240222 radio;

        @Override
        public final void run() {
            radio.removeDialog(3);
            // Closes dialog 3. Duration 1 is Toast.LENGTH_LONG.
            Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
        }

         Radio240222_TrackInfoFailure(Radio240222 Radio_240222) {
            radio = Radio_240222;
        }
    }
