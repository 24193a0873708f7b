/*
 * Runnable for a failed Radio240223 track-info lookup: it removes dialog 3 and shows a long toast,
 * changing no track-info fields.
 */
package com.BelbeLor.PandaRadioApp;

import android.widget.Toast;

final class Radio240223_TrackInfoFailure implements Runnable {
    final Radio240223 owner;

    Radio240223_TrackInfoFailure(Radio240223 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
