/*
 * Runnable for the failed lookup path of Radio240217. It holds only the activity, because
 * reporting the failure needs no item data, and it leaves every track info field as it was.
 */
package com.BelbeLor.PandaRadioApp;

import android.widget.Toast;

/**
 * <p>Closes the progress dialog and reports that no track info could be fetched.</p>
 */
final class Radio240217_TrackInfoFailure implements Runnable {

    final Radio240217 outer;

    Radio240217_TrackInfoFailure(Radio240217 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Only the progress dialog is closed; dialog 2 is not shown on this path.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
