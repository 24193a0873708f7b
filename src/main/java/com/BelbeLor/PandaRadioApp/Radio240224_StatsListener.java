/*
 * Listener for a stream-stats fetch on Radio240224, bound to one item when it is constructed. A
 * result is handed to owner.showTrackInfo, and an error can only change owner.lastBadHtml.
 */
package com.BelbeLor.PandaRadioApp;

final class Radio240224_StatsListener
	implements MetadataFetchTask.ResolveListener
{

	@Override
	public final void onResolved(final StreamStats trackMetadata)
	{
		// The item comes from construction, not from owner state, so the result stays tied to the
		// item the fetch was made for.
		owner.showTrackInfo(item, trackMetadata);
	}

	@Override
	public final void onError(final String contents, final int errorCode)
	{
		switch (errorCode)
		{
			// Only error codes -1 and -3 keep the returned contents on owner.lastBadHtml; all
			// other codes are ignored.
			case -1:
			case -3:
			{
				owner.lastBadHtml = contents;
				break;
			}
		}
	}

	Radio240224_StatsListener(
		final Radio240224 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	final Radio240224 owner;
	final AudioItem item;
}
