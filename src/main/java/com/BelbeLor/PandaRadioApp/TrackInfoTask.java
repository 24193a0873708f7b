package com.BelbeLor.PandaRadioApp;

import android.os.AsyncTask;

/**
 * Base of the background tasks behind a screen's "Track info": the screen keeps the running one
 * under this type so it can cancel it. A cancelled task reports nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    /** Connect and read timeout: tasks run one after another, so a silent server must not stall the rest. */
    static final int TIMEOUT_MILLIS = 15000;
}
