/*
 * Forwards a resolved StreamStats and the captured item to showTrackInfo. On an error, a matching
 * status code stores the page HTML in lastBadPageHtml rather than lastBadHtml.
 */
package com.BelbeLor.PandaRadioApp;

/**
 * Callback bound to one station item, passing downloaded stream stats back to the activity.
 */
final class Radio240221_StatsListener implements MetadataFetchTask.ResolveListener {
    final Radio240221 radio;
    final AudioItem item;

    Radio240221_StatsListener(final Radio240221 radio240221, AudioItem audioItem) {
        radio = radio240221;
        item = audioItem;
    }

    @Override
    public final void onResolved(final StreamStats streamStats) {
        radio.showTrackInfo(this.item, streamStats);
    }

    @Override
    public final void onError(final String html, final int statusCode) {
        // Only codes -3 and -1 keep the returned page. Every other code is ignored.
        switch (statusCode) {
            case -3:
            case -1:
                // Replaces any earlier page, so only the latest matching failure is kept.
                radio.lastBadPageHtml = html;
                break;
        }
    }
}
