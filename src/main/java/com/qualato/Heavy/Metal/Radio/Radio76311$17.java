/*
 * Shows the track-info dialog for one AudioItem using only the item's title and description, with
 * artist, album, year and shoutcast empty. It matches the null-trackInfo path of Radio76311$16 but
 * calls access$5400 before setting the fields rather than after.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76311$17 implements Runnable {
    final Radio76311 radio;
	final AudioItem item;
	
	Radio76311$17(Radio76311 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
    public final void run() {
		radio.removeDialog(3);
		Radio76311.access$5200(radio);
		Radio76311.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio76311.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
