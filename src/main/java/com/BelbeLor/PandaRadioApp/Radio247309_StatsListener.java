/*
 * Passes the outcome of a MetadataFetchTask on to Radio247309. Success goes to showTrackInfo, and
 * an error can set lastBadHtml. This class never touches dialogs itself; any dialog change comes
 * from showTrackInfo.
 */
package com.BelbeLor.PandaRadioApp;

/**
 * Metadata callback bound to one owner and one item, so a late result is shown for the item it was
 * requested for.
 */
final class Radio247309_StatsListener implements MetadataFetchTask.ResolveListener {
    final Radio247309 owner;
    final AudioItem item;

    Radio247309_StatsListener(Radio247309 radio247309, AudioItem audioitem) {
        owner = radio247309;
        item = audioitem;
    }

    @Override
    public final void onResolved(StreamStats trackmetadata) {
        owner.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 record the HTML in the owner. All other codes are ignored.
        switch (i) {
            default:
                return;

            // Case -3 falls through to -1, so both reach the same assignment and then leave
            // through break.
            case -3: 
            case -1: 
                owner.lastBadHtml = s;
                break;
        }
    }
}
