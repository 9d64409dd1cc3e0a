/*
 * Callback that fills the radio's track info fields from a lookup result, with empty strings when
 * there is none, then fetches album art and shows the track info dialog.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76331$16 implements TrackInfoCallback
{
	final Radio76331 radio;
	final AudioItem item;
	Radio76331$16(Radio76331 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onInfoReceived(TrackInfo info)
	{
		radio.removeDialog(3/*DIALOG_RETRIEVING_TRACK_INFO*/);
		// Prior info is cleared first, so every field below is rewritten; title and description
		// always come from the item.
		radio.removeTrackInfo();
		radio.trackInfoTitle = item.title;
		if (info != null)
		{
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.getAlbumArt();
		radio.showingTrackInfo = true;
		radio.startRotatingTrackInfo();
		radio.showDialog(2/*DIALOG_TRACK_INFO*/);
	}
}
