/*
 * Runnable that shows dialog 2 for one item with only its title and description, and empty artist,
 * album, year and shoutcast fields.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76297$17 implements Runnable {
	final Radio76297 radio;
	final AudioItem item;

	Radio76297$17(Radio76297 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		// The dialog is prepared before the fields are set.
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoFields();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
