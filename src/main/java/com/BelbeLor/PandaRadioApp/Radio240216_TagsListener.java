/*
 * Callback that runs when track info arrives for one item. It closes dialog 3 and resets the
 * owner's track info state, then copies the title and description from the item and the artist,
 * album and year from the info. Last, it refreshes the views and opens dialog 2.
 */
package com.BelbeLor.PandaRadioApp;

 final class Radio240216_TagsListener implements TrackInfoCallback {
     final Radio240216 owner;
     final AudioItem item;

     Radio240216_TagsListener(Radio240216 owner, AudioItem audioItem){
         this.owner = owner;
         this.item = audioItem;
     }

     @Override
     public final void onTrackInfo(TrackInfo info){
         this.owner.removeDialog(3);
         Radio240216.resetTrackInfoState(this.owner);
         this.owner.trackInfoTitle = this.item.title;
         if (info != null){
             this.owner.trackInfoArtist = info.artist;
             this.owner.trackInfoAlbum = info.album;
             this.owner.trackInfoYear = info.year;
         } else {
             this.owner.trackInfoArtist = "";
             this.owner.trackInfoAlbum = "";
             this.owner.trackInfoYear = "";
         }
         // Always cleared, whether or not info arrived.
         this.owner.trackInfoShoutcast = "";
         // The description always comes from the item, even when info is present.
         this.owner.trackInfoDescription = this.item.description;
         Radio240216.refreshTrackInfoViews(this.owner);
         this.owner.showingTrackInfo = true;
         // Runs after the fields and showingTrackInfo are set, whereas the basic path calls it
         // before them.
         Radio240216.updateTrackInfoPanel(this.owner);
         this.owner.showDialog(2);
     }
 }
