/*
 * Callback for one item's track info lookup on Radio240217. It closes dialog 3 and removes the
 * stats dialog, then fills the track info fields from the item and the result. After that it
 * initialises the stats view, sets the stats text and opens dialog 2.
 */
package com.BelbeLor.PandaRadioApp;

/**
 * <p>Shows the track info dialog once the track info of the item has been fetched.</p>
 */
final class Radio240217_TagsListener implements TrackInfoCallback {

    final Radio240217 outer;
    final AudioItem item;

    Radio240217_TagsListener(Radio240217 outer, AudioItem audioItem) {
        this.outer = outer;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // dialog 3 is the progress dialog, dialog 2 the track info dialog
        outer.removeDialog(3);
        outer.removeStatsDialog();
        // The title comes from the item even when trackInfo is present.
        outer.trackInfoTitle = item.title;
        // A null trackInfo leaves the artist, album and year empty rather than null or left over
        // from an earlier item.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Shoutcast and description are set the same way for both outcomes: shoutcast is cleared
        // and the description is taken from the item.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.initStatsView();
        outer.showingTrackInfo = true;
        // Called after the fields are filled and the view initialised, so the text reflects this
        // item before dialog 2 opens.
        outer.setStatsDataText();
        outer.showDialog(2);
    }

}
