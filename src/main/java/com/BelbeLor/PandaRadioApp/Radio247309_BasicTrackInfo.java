/*
 * The owner's resetTrackInfo and clearPendingState run first. Then the six fields are written and
 * pushed to the views with updateTrackViews, before showingTrackInfo is set and dialog 2 opens.
 */
package com.BelbeLor.PandaRadioApp;

/**
 * Opens the same dialog as the lookup callback, but with every lookup field blank and only the
 * item's title and description filled in.
 */
final class Radio247309_BasicTrackInfo implements Runnable {
    final Radio247309 owner;
    final AudioItem item;

    Radio247309_BasicTrackInfo(Radio247309 radio247309, AudioItem audioitem) {
        owner = radio247309;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // resetTrackInfo and clearPendingState come before any field assignment, so the values
        // written below are the last ones set.
        owner.resetTrackInfo();
        owner.clearPendingState();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // updateTrackViews follows the last field assignment, so the views receive this item's
        // title and description.
        owner.updateTrackViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
