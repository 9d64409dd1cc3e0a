/*
 * Closes dialog 3 and calls three radio helpers, then fills the track-info fields with only item's
 * title and description, blanking artist, album, year and shoutcast, and shows dialog 2.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio164677$17 implements Runnable {
	final Radio164677 radio;
	final AudioItem item;

	Radio164677$17(Radio164677 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio164677.access$5200(radio);
		Radio164677.access$5400(radio);

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		Radio164677.access$5000(radio);

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
