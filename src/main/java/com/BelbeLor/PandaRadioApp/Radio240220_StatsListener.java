/*
 * Holds the owner and item for one metadata fetch. Success calls showTrackInfo with both, while an
 * error changes nothing unless its status matches.
 */
package com.BelbeLor.PandaRadioApp;

/**
 * Download callback for one item; it forwards metadata to the owner.
 */
final class Radio240220_StatsListener implements MetadataFetchTask.ResolveListener
{
	final Radio240220 owner;
	final AudioItem item;
	
	Radio240220_StatsListener(Radio240220 owner1, AudioItem item1)
	{
		owner = owner1;
		item = item1;
	}
	
	@Override
	public final void onResolved(StreamStats metadata)
	{
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int status)
	{
		// Only statuses -3 and -1 keep the HTML; any other status is ignored.
		if(status == -3 || status == -1)
			owner.lastBadHtml = html;
	}
}
