/*
 * Runnable holding Radio240222 and one item. run clears pendingTrackInfo and infoTask at the
 * start, writes the fields from the item, resets trackInfoScrollY to 0 and opens dialog 2.
 */
package com.BelbeLor.PandaRadioApp;

    /**
     * Fallback when no track info is available. It shows only the item's title and description,
     * with artist, album and year empty.
     */
    final class Radio240222_BasicTrackInfo implements Runnable {
        final Radio240222 radio;
        final AudioItem item;

        @Override
        public final void run() {
            radio.removeDialog(3);
            radio.pendingTrackInfo = null;
            // Both references are cleared before the fields are written, while the tags listener
            // clears infoTask only just before showDialog(2).
            radio.infoTask = null;
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.showDialog(2);
        }

        Radio240222_BasicTrackInfo(Radio240222 Radio_240222, AudioItem audioitem) {
            radio = Radio_240222;
            item = audioitem;
        }
    }
