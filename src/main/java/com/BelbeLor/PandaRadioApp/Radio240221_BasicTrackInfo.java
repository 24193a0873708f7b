/*
 * Runnable that fills Radio240221's track info from one item without lookup data. It removes
 * dialog 3, clears the track info and enables track search, then writes the fields, applies them
 * and opens dialog 2.
 */
package com.BelbeLor.PandaRadioApp;

final class Radio240221_BasicTrackInfo implements Runnable {
    final Radio240221 radio;
    final AudioItem item;

    Radio240221_BasicTrackInfo(Radio240221 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback that shows the same dialog with only the station title and description, leaving
        // artist, album and year empty.
        radio.removeDialog(3);
        radio.clearTrackInfo();
        // enableTrackSearch runs here before any field is written, but in the tags listener it
        // runs after applyTrackInfo.
        radio.enableTrackSearch();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.applyTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
