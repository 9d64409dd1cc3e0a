/*
 * Shows track info built from the item alone, with empty artist, album, year and shoutcast fields,
 * replacing the retrieving dialog with the track info dialog.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76331$17 implements Runnable
{
	final Radio76331 radio;
	final AudioItem item;
	Radio76331$17(Radio76331 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void run()
	{
		radio.removeDialog(3/*DIALOG_RETRIEVING_TRACK_INFO*/);
		radio.removeTrackInfo();
		radio.startRotatingTrackInfo();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.getAlbumArt();
		radio.showingTrackInfo = true;
		radio.showDialog(2/*DIALOG_TRACK_INFO*/);
	}
}
