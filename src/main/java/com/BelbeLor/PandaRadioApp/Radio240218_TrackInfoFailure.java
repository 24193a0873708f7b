/*
 * Runnable that holds only the activity. run removes dialog 3 and shows the
 * unable_to_get_track_info string as a long toast, leaving the track info fields untouched.
 */
package com.BelbeLor.PandaRadioApp;

import android.widget.Toast;

/**
 * Replaces dialog 3 with an error toast.
 */
final class Radio240218_TrackInfoFailure implements Runnable {
    final Radio240218 activity;

    Radio240218_TrackInfoFailure(Radio240218 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
