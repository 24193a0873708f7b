package com.BelbeLor.PandaRadioApp;

 /**
  * Resolve listener tied to one AudioItem. Success shows that item's track info.
  */
 final class Radio240216$15 implements MetadataFetchTask.ResolveListener {
     final Radio240216 this$0;
     final AudioItem val$item;

     Radio240216$15(Radio240216 this$0, AudioItem paramAudioItem){
         this.this$0 = this$0;
         this.val$item = paramAudioItem;
     }

     @Override
     public final void onError(String html, int error){
         // Keeps the html only for error codes -3 and -1. Other codes discard it.
         if ((error == -3) || (error == -1))
             this.this$0.lastBadHtml = html;
     }

     @Override
     public final void onResolved(StreamStats metadata){
         this.this$0.showTrackInfo(this.val$item, metadata);
     }
 }
