/*
 * Runnable that closes dialog 3, clears the pending task and item, and shows dialog 2 with only
 * the item's title and description, leaving artist, album, year and shoutcast empty and scroll at
 * the top.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76329$17
	implements Runnable
{

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.pendingAudioItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	final Radio76329 radio;
	final AudioItem item;

	Radio76329$17(Radio76329 Radio76329, AudioItem audioitem)
	{
		radio = Radio76329;
		item = audioitem;
	}
}
