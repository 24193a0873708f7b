/*
 * Failure Runnable for Radio240222. It only removes dialog 3 and shows a long toast, leaving
 * pendingTrackInfo, infoTask and the track info fields as they are.
 */
package com.BelbeLor.PandaRadioApp;

import android.widget.Toast;

    final class Radio240222_TrackInfoFailure implements Runnable {
        final Radio240222 radio;

        @Override
        public final void run() {
            radio.removeDialog(3);
            // Closes dialog 3.
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

         Radio240222_TrackInfoFailure(Radio240222 Radio_240222) {
            radio = Radio_240222;
        }
    }
