/*
 * Shows the tags read for one AudioItem in the radio screen's info dialog. onTrackInfo closes
 * dialog 3, resets the radio's track fields, fills them from the item and the tags, refreshes the
 * views and opens dialog 2. The title and description always come from the item; the tags' own
 * title is never used.
 */
package com.BelbeLor.PandaRadioApp;

final class Radio247331_TagsListener implements TrackInfoCallback{
	
	Radio247331_TagsListener(Radio247331 radio, AudioItem item){
		this.radio = radio;
		this.item = item;
	}

    @Override
    public final void onTrackInfo(TrackInfo trackInfo){
         // The fields are filled before refreshTrackViews so the views show this item.
         radio.removeDialog(3); 
         Radio247331.clearTrackInfo(radio);
         radio.infoTitle = item.title;
         // A null result blanks artist, album and year instead of leaving the previous track's
         // values.
         if(trackInfo != null){
             radio.infoArtist = trackInfo.artist;
             radio.infoAlbum = trackInfo.album;
             radio.infoYear = trackInfo.year;
         } else {
            radio.infoArtist = "";
            radio.infoAlbum = "";
            radio.infoYear = "";
         }
         // Always blank for a track shown from its file tags.
         radio.infoShoutcast = "";
         radio.infoDescription = item.description;
         Radio247331.refreshTrackViews(radio);
         // Set before showDialog(2) is called.
         radio.showingTrackInfo = true;
         Radio247331.updateInfoDisplay(radio);
         radio.showDialog(2);
     }

	 /**
	  * Both fields are set once by the constructor and read each time onTrackInfo runs.
	  */
	 final Radio247331 radio;
	 final AudioItem item;
}
