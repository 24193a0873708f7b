/*
 * Runnable that fills the owner's track info fields from one item without any lookup result and
 * then opens dialog 2, matching the tags listener's null-result case.
 */
package com.BelbeLor.PandaRadioApp;

/**
 * <p>Shows the track info dialog with only the title and description of the item.</p>
 */
final class Radio240217_BasicTrackInfo implements Runnable {

    final Radio240217 outer;
    final AudioItem item;

    Radio240217_BasicTrackInfo(Radio240217 outer, AudioItem audioItem) {
        this.outer = outer;
        item = audioItem;
    }

    @Override
    public final void run() {
        // dialog 3 is the progress dialog, dialog 2 the track info dialog
        outer.removeDialog(3);
        outer.removeStatsDialog();
        // setStatsDataText is called here before the fields are assigned, but in
        // Radio240217_TagsListener it is called after them.
        outer.setStatsDataText();
        outer.trackInfoTitle = item.title;
        // No info was fetched on this path, so artist, album, year and shoutcast are cleared
        // instead of keeping an earlier item's values.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        // initStatsView runs only after every field is set, and the flag is raised just before
        // showDialog(2).
        outer.initStatsView();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
