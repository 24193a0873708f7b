/*
 * Runnable built with an activity and an item. It removes dialog 3, resets the track info and
 * prepares the dialog, then fills the title and description from the item and blanks the other
 * fields. Last, it updates the views and opens dialog 2.
 */
package com.BelbeLor.PandaRadioApp;

/**
 * Shows the track info dialog with only the item's own title and description, leaving the other
 * fields blank.
 */
final class Radio240218_BasicTrackInfo implements Runnable {
    final Radio240218 activity;
    final AudioItem audioItem;

    Radio240218_BasicTrackInfo(Radio240218 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // resetTrackInfo is called before prepareTrackInfoDialog here, whereas the tags listener
        // prepares the dialog only after updating the views.
        this.activity.resetTrackInfo();
        // Here the dialog is prepared before the fields are filled. The views are updated
        // afterwards.
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
