/*
 * Fallback that fills Radio164678's track-info fields from the AudioItem alone, with empty artist,
 * album and year, and then shows the same dialog as the track-info callback.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio164678$17 implements Runnable {
	final Radio164678 radio;
	final AudioItem item;

	Radio164678$17(Radio164678 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.pendingItem = null;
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
