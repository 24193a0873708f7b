/*
 * Passes one metadata fetch result back to Radio240223. onResolved calls showTrackInfo with the
 * captured item and the stats, and onError may store its string argument in lastBadHtml.
 */
package com.BelbeLor.PandaRadioApp;

final class Radio240223_StatsListener implements MetadataFetchTask.ResolveListener {
    final Radio240223 owner;
    final AudioItem item;

    Radio240223_StatsListener(Radio240223 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onResolved(StreamStats stats) {
        this.owner.showTrackInfo(this.item, stats);
    }

    @Override
    public final void onError(String mimeType, int length) {
        // Only lengths -3 and -1 record the string in lastBadHtml. Every other value, including 0
        // and positive lengths, is ignored.
        switch (length) {
            case -3:
            case -1:
                // Overwrites any value saved by an earlier matching error.
                this.owner.lastBadHtml = mimeType;
                return;
            default:
                return;
        }
    }
}
