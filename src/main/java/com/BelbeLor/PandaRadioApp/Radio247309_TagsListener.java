/*
 * The tag-lookup callback for Radio247309 removes dialog 3 and calls resetTrackInfo. It writes the
 * new fields, refreshes the views with updateTrackViews and clears pending state, and then opens
 * dialog 2.
 */
package com.BelbeLor.PandaRadioApp;

/**
 * Shows the track info dialog once a lookup finishes. A null result still opens the dialog, with
 * the lookup fields left blank.
 */
final class Radio247309_TagsListener implements TrackInfoCallback {
    final Radio247309 owner;
    final AudioItem item;

    Radio247309_TagsListener(Radio247309 radio247309, AudioItem audioitem) {
        owner = radio247309;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown. Title and description always come from the
        // item, never from the lookup.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // A tag lookup supplies no shoutcast data, so this field is blanked every time.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // updateTrackViews runs after the last field is written, so the views hold this item's
        // values.
        owner.updateTrackViews();
        owner.showingTrackInfo = true;
        // clearPendingState runs only once the fields and views are ready, just before dialog 2
        // opens.
        owner.clearPendingState();
        owner.showDialog(2);
    }
}
