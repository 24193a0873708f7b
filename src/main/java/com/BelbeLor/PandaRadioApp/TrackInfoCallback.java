package com.BelbeLor.PandaRadioApp;

/** Receives a file's tags from {@link HttpTrackInfoTask} or {@link AssetTrackInfoTask}. */
public interface TrackInfoCallback {
    /** Called on the main thread; info is null when the file could not be read. */
    void onTrackInfo(TrackInfo info);
}
