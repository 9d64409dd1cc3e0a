/*
 * Closes dialog 3 and clears infoTask, then fills radio's track-info fields from item and
 * trackInfo, using empty strings when trackInfo is null, resets the scroll position to 0 and shows
 * dialog 2.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio164677$16 implements TrackInfoCallback {
	final Radio164677 radio;
	final AudioItem item;

	Radio164677$16(Radio164677 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.infoTask = null;

		radio.trackInfoTitle = item.title;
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
		radio.pendingItem = null;
		// Called last, after every field is set, so the dialog reads the new values.
		radio.showDialog(2);
	}
}
