package com.mivorio.dev662530.app757573;

/**
 * Passes a track-info result for one item back to its owner.
 */
final class TrackInfoResultListener implements AudioLoader.Listener
{
	//{{{  Private instance variables
	//##################
	private final Audio276272 owner;
	private final AudioItem item;
	//##################
	//}}}
	
	
	//{{{  Constructor
	//##################
	TrackInfoResultListener(final Audio276272 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	//##################
	//}}}
	
	
	//{{{  onResult()
	//##################
	@Override
	public final void onResult(final LoadResult result)
	{
		owner.handleTrackResult(item, result);
	}
	//##################
	//}}}
	
	
	//{{{  onError()
	//##################
	@Override
	public final void onError(final String message, final int index)
	{
		// Only these error codes keep the message
		switch (index)
		{
			// A later message for these codes overwrites an earlier one. Any other code leaves
			// lastErrorMessage as it was.
			case -3:
			case -1:
				owner.lastErrorMessage = message;
				break;
			default:
				break;
		}
	}
	//##################
	//}}}
}
