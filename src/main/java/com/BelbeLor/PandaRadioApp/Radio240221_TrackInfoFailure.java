/*
 * Failure Runnable for Radio240221: it removes dialog 3 and shows a long toast, leaving the track
 * info fields and showingTrackInfo unchanged.
 */
package com.BelbeLor.PandaRadioApp;

import android.widget.Toast;

final class Radio240221_TrackInfoFailure implements Runnable {
    final Radio240221 radio;

    Radio240221_TrackInfoFailure(Radio240221 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
