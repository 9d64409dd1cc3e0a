package com.qualato.Heavy.Metal.Radio;

/**
 * Shows the fetched track info of an item in the Radio76298 window.
 */
final class Radio76298InfoCallback implements TrackInfoCallback {
	final Radio76298 radio;
	final AudioItem item;

	Radio76298InfoCallback(Radio76298 prtap, AudioItem i) {
		radio = prtap;
		item = i;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {

		// Without track info, only the item's own title and description are shown

		radio.removeDialog(3);
		radio.removeConnectingMessage();
		radio.trackInfoTitle = item.title;
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// The Shoutcast field is cleared even when info is present.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// All six trackInfo fields are assigned before the display data is set, so none keeps a
		// value from a previously shown item.
		radio.setTrackInfoDisplayData();
		radio.showingTrackInfo = true;
		radio.clearMessageLayout();
		radio.showDialog(2);
	}
}
