/*
 * Holds the activity and item for one lookup. onResolved hands the StreamStats and that item to
 * showTrackInfo, and onError may store the response HTML in the activity's lastBadHtml.
 */
package com.BelbeLor.PandaRadioApp;

import com.BelbeLor.PandaRadioApp.MetadataFetchTask.ResolveListener;

/**
 * Result listener for one track's metadata lookup. It reports back to the activity that created
 * it.
 */
final class Radio240218_StatsListener implements ResolveListener {
    final Radio240218 activity;
    final AudioItem audioItem;

    Radio240218_StatsListener(Radio240218 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResolved(StreamStats metadata) {
        this.activity.showTrackInfo(this.audioItem, metadata);
    }

    @Override
    public final void onError(String htmlResponse, int errorCode) {
        // Only error codes -3 and -1 keep the response HTML on the activity. Any other code is
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            // Overwrites any earlier HTML, so the field holds only the most recent kept response.
            this.activity.lastBadHtml = htmlResponse;
        }
    }
}
