/*
 * Track info callback for one item on Radio240221. It removes dialog 3 and clears the old track
 * info, then fills and applies the fields. Last, it raises showingTrackInfo, enables track search
 * and opens dialog 2.
 */
package com.BelbeLor.PandaRadioApp;

final class Radio240221_TagsListener implements TrackInfoCallback {
    final Radio240221 radio;
    final AudioItem item;

    Radio240221_TagsListener(final Radio240221 radio240221, AudioItem audioItem) {
        radio = radio240221;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Title and description always come from the station item, and only artist, album and year
        // come from trackInfo. A null trackInfo blanks those three.
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Shoutcast is blanked for either outcome.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The fields must be filled before applyTrackInfo and before the dialog is shown.
        radio.applyTrackInfo();
        radio.showingTrackInfo = true;
        // Called after showingTrackInfo is set, whereas the basic path calls it before any field
        // is written.
        radio.enableTrackSearch();
        radio.showDialog(2);
    }
}
