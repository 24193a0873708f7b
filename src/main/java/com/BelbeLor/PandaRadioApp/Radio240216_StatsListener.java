/*
 * Forwards a metadata fetch result for one item to the owner. A resolved StreamStats goes to
 * showTrackInfo with the captured item, while an error at most stores the response text in
 * lastBadHtml.
 */
package com.BelbeLor.PandaRadioApp;

 /**
  * Resolve listener tied to one AudioItem. Success shows that item's track info.
  */
 final class Radio240216_StatsListener implements MetadataFetchTask.ResolveListener {
     final Radio240216 owner;
     final AudioItem item;

     Radio240216_StatsListener(Radio240216 owner, AudioItem audioItem){
         this.owner = owner;
         this.item = audioItem;
     }

     @Override
     public final void onError(String html, int error){
         // Keeps the html only for error codes -3 and -1. Other codes discard it.
         if ((error == -3) || (error == -1))
             this.owner.lastBadHtml = html;
     }

     @Override
     public final void onResolved(StreamStats metadata){
         this.owner.showTrackInfo(this.item, metadata);
     }
 }
