/*
 * Callback that fills the radio's track-info fields from the fetched artist, album and year plus
 * the item's own title and description, then swaps dialog 3 for dialog 2.
 */
package com.qualato.Heavy.Metal.Radio;

/**
 * Shows the track info dialog once the track info has been fetched.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio76330 radio;
	final AudioItem item;

	TrackInfoLoadedCallback(Radio76330 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.cancelTrackInfoTimeout();
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blank rather than kept
		// from a prior track.
		if (null != trackInfo) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.clearLastBadHtml();
		radio.showingTrackInfo = true;
		radio.cancelStopPlaybackDelay();
		radio.showDialog(2);
	}
}
