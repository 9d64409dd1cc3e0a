package com.qualato.Heavy.Metal.Radio;

/**
 * Fills the radio's track-info fields from a lookup result for the bound item, blanking artist,
 * album and year when the result is null, then replaces dialog 3 with dialog 2.
 */
final class Radio76299$16 implements TrackInfoCallback {
    final Radio76299 radio;
    final AudioItem item;
    Radio76299$16(Radio76299 radio, AudioItem item) { this.radio = radio; this.item = item;}

	@Override
	public void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
    	radio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with the item's title and description.
		if (info != null) {
	    	radio.trackInfoArtist = info.artist;
	    	radio.trackInfoAlbum = info.album;
	    	radio.trackInfoYear = info.year;
		} else {
	    	radio.trackInfoArtist = "";
	    	radio.trackInfoAlbum = "";
	    	radio.trackInfoYear = "";
		}
    	radio.trackInfoShoutcast = "";
    	radio.trackInfoDescription = item.description;
    	radio.refreshTrackInfo();
		radio.showingTrackInfo = true;
		radio.updatePlaybackUiState();
		radio.showDialog(2);
	}
}
