package com.qualato.Heavy.Metal.Radio;

/**
 * Opens dialog 2 using only item's title and description. Artist, album, year and shoutcast are
 * blank.
 */
final class Radio76332$17 implements Runnable {
	final Radio76332 radio;
	final AudioItem item;

	Radio76332$17(final Radio76332 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio76332.access$5200(radio);
		Radio76332.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio76332.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
