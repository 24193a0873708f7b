/*
 * Runnable for Radio240223 that shows track info built from one item alone. It removes dialog 3,
 * unregisters the manager broadcast receiver and refreshes the options menu, then writes the
 * fields, sets the message and opens dialog 2.
 */
package com.BelbeLor.PandaRadioApp;

final class Radio240223_BasicTrackInfo implements Runnable {
    final Radio240223 owner;
    final AudioItem item;

    Radio240223_BasicTrackInfo(Radio240223 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.unregisterManagerBroadcastReceiver();
        // Same as a null trackInfo in Radio240223_TagsListener, except the options menu is refreshed before
        // showingTrackInfo is set.
        this.owner.invalidateOptionsMenu();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // setTrackInfoMessage runs after all six fields are written and before showingTrackInfo is
        // set.
        this.owner.setTrackInfoMessage();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
