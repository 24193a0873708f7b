package com.BelbeLor.PandaRadioApp;

final class Radio240223$16 implements TrackInfoCallback {
    final Radio240223 this$0;
    final AudioItem val$item;

    Radio240223$16(Radio240223 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the receiver unregistered before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.unregisterManagerBroadcastReceiver();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Always cleared, whether or not trackInfo was loaded.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.setTrackInfoMessage();
        this.this$0.showingTrackInfo = true;
        this.this$0.invalidateOptionsMenu();
        this.this$0.showDialog(2);
    }
}
