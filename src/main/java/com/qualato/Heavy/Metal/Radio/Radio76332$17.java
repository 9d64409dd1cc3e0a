/*
 * Shows the track info dialog for one item using only its title and description: closes dialog 3,
 * clears the loader and pending item, blanks the other fields, resets scrolling and opens dialog
 * 2.
 */
package com.qualato.Heavy.Metal.Radio;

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
		radio.trackInfoLoader = null;
		radio.pendingTrackItem = null;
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
}
