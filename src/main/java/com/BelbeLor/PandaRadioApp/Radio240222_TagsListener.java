/*
 * Handles one item's track info result on Radio240222 by writing the fields straight onto the
 * radio. pendingTrackInfo is cleared first, while infoTask is cleared only after showingTrackInfo
 * is set, just before showDialog(2).
 */
package com.BelbeLor.PandaRadioApp;

    /**
     * Replaces dialog 3 with track-info dialog 2. Title and description always come from the item.
     * A null trackInfo leaves artist, album and year empty.
     */
    final class Radio240222_TagsListener implements TrackInfoCallback {
        final Radio240222 radio;
        final AudioItem item;

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            radio.removeDialog(3);
            radio.pendingTrackInfo = null;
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
            // Shoutcast is blanked for either outcome, and the description always comes from the
            // item.
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            // The scroll is reset to 0, as in the basic path.
            radio.trackInfoScrollY = 0;
            // Set before showDialog so the dialog is built knowing track info is showing.
            radio.showingTrackInfo = true;
            radio.infoTask = null;
            radio.showDialog(2);
        }

        Radio240222_TagsListener(Radio240222 Radio_240222, AudioItem audioitem) {
            radio = Radio_240222;
            item = audioitem;
        }
    }
