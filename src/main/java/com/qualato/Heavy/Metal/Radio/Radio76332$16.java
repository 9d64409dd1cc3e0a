/*
 * Handles a track info lookup for one item: closes dialog 3, clears the loader and pending item,
 * fills the radio's track info fields and shows dialog 2.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76332$16 implements TrackInfoCallback {
	final Radio76332 radio;
	final AudioItem item;

	Radio76332$16(final Radio76332 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.trackInfoLoader = null;
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blank and only the
		// title and description from the item.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingTrackItem = null;
		radio.showDialog(2);
	}
}
