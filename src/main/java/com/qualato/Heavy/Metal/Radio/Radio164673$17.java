package com.qualato.Heavy.Metal.Radio;

/**
 * Shows the title and description of the captured item with all other track fields cleared.
 */
final class Radio164673$17 implements Runnable
{
	final AudioItem val$item;
	final Radio164673 this$0;
	
	Radio164673$17(Radio164673 radio, AudioItem item)
	{
		this$0 = radio;
		val$item = item;
	}
	
	@Override
	public final void run()
	{
		// Dialog 3 is removed before dialog 2 is shown with the cleared fields.
		this$0.removeDialog(3);
		this$0.infoTask = null;
		this$0.pendingItem = null;
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
