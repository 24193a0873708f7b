package com.BelbeLor.PandaRadioApp;

final class Radio240221$17 implements Runnable {
    final Radio240221 radio;
    final AudioItem val$stationAudioItem;

    Radio240221$17(Radio240221 radio, AudioItem audioItem) {
        this.radio = radio;
        val$stationAudioItem = audioItem;
    }

    @Override
    public final void run() {
        // Fallback that shows the same dialog with only the station title and description, leaving
        // artist, album and year empty.
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.enableTrackSearch();
        radio.trackInfoTitle = val$stationAudioItem.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = val$stationAudioItem.description;
        radio.applyTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
