/*
 * Fills the radio's track-info fields from the item's title and description and the fetched
 * artist, album and year, then removes dialog 3 and shows dialog 2.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76326$16 implements TrackInfoCallback {
	
	final Radio76326 radio;
	final AudioItem item;

	Radio76326$16(Radio76326 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio76326.access$5200(radio);
		radio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year left blank.
		if (trackInfo == null) {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		} else {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio76326.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio76326.access$5400(radio);
		radio.showDialog(2);
	}

}
