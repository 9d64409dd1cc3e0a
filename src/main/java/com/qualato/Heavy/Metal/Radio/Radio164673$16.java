/*
 * Callback for a finished track-info lookup: it closes dialog 3, clears the pending task and item,
 * fills the screen's track-info fields from the item and the result (blank artist, album and year
 * when the result is null), and opens dialog 2.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio164673$16 implements TrackInfoCallback
{
	final AudioItem trackItem;
	final Radio164673 screen;
	
	Radio164673$16(Radio164673 radio, AudioItem item)
	{
		screen = radio;
		trackItem = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		screen.removeDialog(3);
		screen.infoTask = null;
		screen.trackInfoTitle = trackItem.title;
		if (trackInfo != null)
		{
			screen.trackInfoArtist = trackInfo.artist;
			screen.trackInfoAlbum = trackInfo.album;
			screen.trackInfoYear = trackInfo.year;
		}
		else
		{
			screen.trackInfoArtist = "";
			screen.trackInfoAlbum = "";
			screen.trackInfoYear = "";
		}
		screen.trackInfoShoutcast = "";
		screen.trackInfoDescription = trackItem.description;
		// Resets the scroll so the info view opens at the top.
		screen.trackInfoScrollY = 0;
		screen.showingTrackInfo = true;
		screen.pendingItem = null;
		screen.showDialog(2);
	}
}
