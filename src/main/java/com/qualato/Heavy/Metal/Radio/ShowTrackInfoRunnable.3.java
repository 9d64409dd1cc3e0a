/*
 * Runnable that shows track info for an item from its own title and description only, then marks
 * info as showing and opens dialog 2.
 */
package com.qualato.Heavy.Metal.Radio;

/**
 * Show basic track info.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final Radio76330 radio;
	final AudioItem item;

	ShowTrackInfoRunnable(Radio76330 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.cancelTrackInfoTimeout();
		radio.cancelStopPlaybackDelay();
		radio.trackInfoTitle = item.title;
		// Blanked so metadata left from an earlier track never appears in the dialog.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.clearLastBadHtml();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
