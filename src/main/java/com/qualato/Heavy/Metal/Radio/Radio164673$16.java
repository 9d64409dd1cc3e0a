package com.qualato.Heavy.Metal.Radio;

/**
 * Shows track info for the captured item once the lookup completes.
 */
final class Radio164673$16 implements TrackInfoCallback
{
	final AudioItem val$item;
	final Radio164673 this$0;
	
	Radio164673$16(Radio164673 radio, AudioItem item)
	{
		this$0 = radio;
		val$item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.infoTask = null;
		this$0.trackInfoTitle = val$item.title;
		// A null result clears the artist, album and year, so values from an earlier track are not
		// shown.
		if (trackInfo != null)
		{
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}
		else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingItem = null;
		this$0.showDialog(2);
	}
}
