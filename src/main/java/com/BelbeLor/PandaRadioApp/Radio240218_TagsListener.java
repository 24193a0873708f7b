/*
 * Handles the track info result for one item on Radio240218. It removes dialog 3 and resets the
 * track info, then takes the title and description from the item and the artist, album and year
 * from the result, blanking those three when there is no result. Last, it updates the views, sets
 * showingTrackInfo, and prepares and opens dialog 2.
 */
package com.BelbeLor.PandaRadioApp;

/**
 * Callback that fills the track info fields for one item and shows dialog 2.
 */
final class Radio240218_TagsListener implements TrackInfoCallback {
    final Radio240218 activity;
    final AudioItem audioItem;

    Radio240218_TagsListener(Radio240218 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.audioItem.title;
        // A null result blanks artist, album and year so values from a previous track do not
        // remain.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Shoutcast is blanked for both outcomes, since TrackInfo is never read for it here.
        this.activity.trackInfoShoutcast = "";
        // The description comes from the item even when trackInfo is present.
        this.activity.trackInfoDescription = this.audioItem.description;
        // The views are updated before the dialog is prepared and shown.
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
