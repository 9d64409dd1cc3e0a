/*
 * Shows dialog 2 with only the item's title and description, leaving artist, album, year and
 * Shoutcast blank. It calls access$5400 before filling the fields, not after setting
 * showingTrackInfo.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76326$17 implements Runnable {
	
	final Radio76326 radio;
	final AudioItem item;

	Radio76326$17(Radio76326 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio76326.access$5200(radio);
		Radio76326.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio76326.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
