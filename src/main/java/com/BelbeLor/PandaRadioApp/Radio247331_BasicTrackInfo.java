/*
 * Runnable that Radio247331.onPrepareDialog posts for a live stream whose uri matches lastBadHtml.
 * It replaces dialog 3 with dialog 2, showing only the item's title and description.
 */
package com.BelbeLor.PandaRadioApp;

final class Radio247331_BasicTrackInfo implements Runnable{
	
	Radio247331_BasicTrackInfo(Radio247331 radio, AudioItem item){
		this.radio = radio;
		this.item = item;
	}

    @Override
    public final void run(){
         radio.removeDialog(3);
         Radio247331.clearTrackInfo(radio);
         // Section visibility is computed again by onPrepareDialog for dialog 2 after the views
         // are refreshed with the values set below.
         Radio247331.updateInfoDisplay(radio);
         radio.infoTitle = item.title;
         radio.infoArtist = "";
         radio.infoAlbum = "";
         radio.infoYear = "";
         radio.infoShoutcast = "";
         radio.infoDescription = item.description;
         Radio247331.refreshTrackViews(radio);
         // Set before showDialog(2) is called.
         radio.showingTrackInfo = true;
         radio.showDialog(2);
     }

    final Radio247331 radio;
    final AudioItem item;
}
