/*
 * Callback that closes dialog 3, clears the pending task and item, fills the radio's track-info
 * fields from the item's title and description and from trackinfo's artist, album and year, using
 * empty strings when trackinfo is null, resets scroll and shows dialog 2.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76329$16
	implements TrackInfoCallback
{

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingAudioItem = null;
		radio.showDialog(2);
	}

	final Radio76329 radio;
	final AudioItem item;

	Radio76329$16(Radio76329 Radio76329, AudioItem audioitem)
	{
		radio = Radio76329;
		item = audioitem;
	}
}
