package com.BelbeLor.PandaRadioApp;

 final class Radio240216$16 implements TrackInfoCallback {
     final Radio240216 this$0;
     final AudioItem val$item;

     Radio240216$16(Radio240216 this$0, AudioItem paramAudioItem){
         this.this$0 = this$0;
         this.val$item = paramAudioItem;
     }

     @Override
     public final void onTrackInfo(TrackInfo info){
         this.this$0.removeDialog(3);
         Radio240216.resetTrackInfoState(this.this$0);
         this.this$0.trackInfoTitle = this.val$item.title;
         if (info != null){
             this.this$0.trackInfoArtist = info.artist;
             this.this$0.trackInfoAlbum = info.album;
             this.this$0.trackInfoYear = info.year;
         } else {
             this.this$0.trackInfoArtist = "";
             this.this$0.trackInfoAlbum = "";
             this.this$0.trackInfoYear = "";
         }
         // Always cleared, whether or not info arrived.
         this.this$0.trackInfoShoutcast = "";
         this.this$0.trackInfoDescription = this.val$item.description;
         Radio240216.refreshTrackInfoViews(this.this$0);
         this.this$0.showingTrackInfo = true;
         Radio240216.updateTrackInfoPanel(this.this$0);
         this.this$0.showDialog(2);
     }
 }
