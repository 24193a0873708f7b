package com.BelbeLor.PandaRadioApp;

final class Radio240223$17 implements Runnable {
    final Radio240223 this$0;
    final AudioItem val$item;

    Radio240223$17(Radio240223 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.unregisterManagerBroadcastReceiver();
        // Same as a null trackInfo in Radio240223$16, except the options menu is refreshed before
        // showingTrackInfo is set.
        this.this$0.invalidateOptionsMenu();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.setTrackInfoMessage();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
