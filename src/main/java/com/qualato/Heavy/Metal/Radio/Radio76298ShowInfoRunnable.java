package com.qualato.Heavy.Metal.Radio;

/**
 * Shows an item in the Radio76298 window's track info dialog with only its own title and description.
 */
final class Radio76298ShowInfoRunnable implements Runnable {
	final Radio76298 radio;
	final AudioItem item;

	Radio76298ShowInfoRunnable(Radio76298 prtap, AudioItem i) {
		radio = prtap;
		item = i;
	}

	@Override
	public void run() {
		radio.removeDialog(3);
		radio.removeConnectingMessage();
		radio.clearMessageLayout();
		// These are the same values Radio76298InfoCallback sets for null info, but here the
		// message layout is cleared before the fields are set.
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.setTrackInfoDisplayData();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
