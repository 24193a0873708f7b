/*
 * Returns a metadata fetch for one AudioItem to Radio240217. Success calls showTrackInfo with the
 * item captured at construction, and failure at most saves the response text.
 */
package com.BelbeLor.PandaRadioApp;

/** Receives the result of downloading the stream statistics for an item. */
final class Radio240217_StatsListener implements MetadataFetchTask.ResolveListener {

    /**
     * Both references are final and set once in the constructor, so one listener always reports
     * for the same activity and item.
     */
    final Radio240217 outer;
    final AudioItem item;

    Radio240217_StatsListener(Radio240217 outer, AudioItem audioItem) {
        this.outer = outer;
        item = audioItem;
    }

    @Override
    public final void onError(String str, int responseCode) {
        // The response text is only kept for the error codes -3 and -1.
        if (responseCode == -3 || responseCode == -1) {
            // Overwrites any earlier text, so only the latest bad response is kept on the
            // activity.
            outer.lastBadHtml = str;
        }
    }

    /**
     * Passes the downloaded statistics on to the activity.
     *
     * @param streamStats the stream statistics to show
     */
    @Override
    public final void onResolved(StreamStats streamStats) {
        // Uses the item captured when this callback was created.
        outer.showTrackInfo(item, streamStats);
    }

}
