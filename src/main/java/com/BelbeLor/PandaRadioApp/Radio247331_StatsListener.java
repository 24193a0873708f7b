/*
 * Receives a MetadataFetchTask outcome for one live-stream item of Radio247331. A result goes to
 * showTrackInfo with that item. Error text lands in lastBadHtml, which onPrepareDialog compares
 * with item uris to skip later fetches.
 */
package com.BelbeLor.PandaRadioApp;

final class Radio247331_StatsListener
	implements MetadataFetchTask.ResolveListener
{
	
	Radio247331_StatsListener(Radio247331 radio, AudioItem item){
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onError(String html, int contentLength){
		// Only these two lengths keep the HTML; any other value leaves lastBadHtml as it was.
		if(contentLength == -3 || contentLength == -1){
			radio.lastBadHtml = html;
		}
	}

	@Override
	public final void onResolved(StreamStats metadata){
		radio.showTrackInfo(item, metadata);
	}

	final Radio247331 radio;
	final AudioItem item;
}
