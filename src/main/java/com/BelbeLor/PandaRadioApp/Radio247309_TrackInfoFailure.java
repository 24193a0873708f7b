/*
 * Runnable posted when a Radio247309 lookup fails. It dismisses dialog 3 and shows a long toast
 * from R.string.unable_to_get_track_info, without clearing pending state or opening dialog 2.
 */
package com.BelbeLor.PandaRadioApp;

import android.widget.Toast;

/**
 * Error path for the lookup: it removes dialog 3 and shows a toast, leaving the track fields
 * unchanged.
 */
final class Radio247309_TrackInfoFailure implements Runnable {
    final Radio247309 owner;

    Radio247309_TrackInfoFailure(Radio247309 radio247309) {
        owner = radio247309;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
