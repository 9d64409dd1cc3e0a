/*
 * Callback that fills Radio164678's track-info fields from one AudioItem and the TrackInfo result,
 * using empty artist, album and year when the result is null, then clears infoTask and pendingItem
 * and shows dialog 2 in place of dialog 3.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio164678$16 implements TrackInfoCallback {
	final Radio164678 radio;
	final AudioItem item;

	Radio164678$16(Radio164678 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo shout) {
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.trackInfoTitle = item.title;
		if (shout != null) {
			radio.trackInfoArtist = shout.artist;
			radio.trackInfoAlbum = shout.album;
			radio.trackInfoYear = shout.year;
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
		radio.showDialog(2);
	}
}
