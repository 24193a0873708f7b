/*
 * Fills Radio240223's trackInfo fields for one AudioItem when a tag lookup returns. Title and
 * description come from the item; artist, album and year come from the TrackInfo, or are blank
 * when it is null. It then builds the owner's message and opens dialog 2.
 */
package com.BelbeLor.PandaRadioApp;

final class Radio240223_TagsListener implements TrackInfoCallback {
    final Radio240223 owner;
    final AudioItem item;

    Radio240223_TagsListener(Radio240223 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the receiver unregistered before dialog 2 is shown.
        this.owner.removeDialog(3);
        this.owner.unregisterManagerBroadcastReceiver();
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Always cleared, whether or not trackInfo was loaded.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // setTrackInfoMessage runs only after every field above is assigned, so it reads this
        // item's values and not those of an earlier one.
        this.owner.setTrackInfoMessage();
        this.owner.showingTrackInfo = true;
        // The options menu is rebuilt after showingTrackInfo becomes true.
        this.owner.invalidateOptionsMenu();
        this.owner.showDialog(2);
    }
}
