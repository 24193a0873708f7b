/*
 * Runnable that closes dialog 3 and opens dialog 2 for one audio item. It uses only the item's
 * title and description and blanks the artist, album, year and shoutcast fields on the owner.
 */
package com.BelbeLor.PandaRadioApp;

 final class Radio240216_BasicTrackInfo implements Runnable {
     final Radio240216 owner;
     final AudioItem item;

     Radio240216_BasicTrackInfo(Radio240216 owner, AudioItem audioItem){
         this.owner = owner;
         this.item = audioItem;
     }

     @Override
     public final void run(){
         this.owner.removeDialog(3);
         Radio240216.resetTrackInfoState(this.owner);
         // The panel is updated here before the fields are filled, whereas the tags listener
         // updates it after them.
         Radio240216.updateTrackInfoPanel(this.owner);
         this.owner.trackInfoTitle = this.item.title;
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
         this.owner.trackInfoShoutcast = "";
         this.owner.trackInfoDescription = this.item.description;
         Radio240216.refreshTrackInfoViews(this.owner);
         this.owner.showingTrackInfo = true;
         this.owner.showDialog(2);
     }
 }
