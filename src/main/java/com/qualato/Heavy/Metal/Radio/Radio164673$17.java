/*
 * Shows track info with no lookup result: closes dialog 3, clears the pending task and item, takes
 * title and description from the item, blanks the other fields and opens dialog 2.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio164673$17 implements Runnable
{
	final AudioItem trackItem;
	final Radio164673 screen;
	
	Radio164673$17(Radio164673 radio, AudioItem item)
	{
		screen = radio;
		trackItem = item;
	}
	
	@Override
	public final void run()
	{
		screen.removeDialog(3);
		screen.infoTask = null;
		screen.pendingItem = null;
		screen.trackInfoTitle = trackItem.title;
		screen.trackInfoArtist = "";
		screen.trackInfoAlbum = "";
		screen.trackInfoYear = "";
		screen.trackInfoShoutcast = "";
		screen.trackInfoDescription = trackItem.description;
		screen.trackInfoScrollY = 0;
		screen.showingTrackInfo = true;
		screen.showDialog(2);
	}
}
