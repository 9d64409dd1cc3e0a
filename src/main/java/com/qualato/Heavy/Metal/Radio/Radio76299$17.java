package com.qualato.Heavy.Metal.Radio;

/**
 * Shows dialog 2 for the bound item with only its title and description, clearing artist, album,
 * year and the Shoutcast field; the playback UI is updated before these fields are set.
 */
final class Radio76299$17 implements Runnable {
    final Radio76299 radio;
    final AudioItem item;
    Radio76299$17(Radio76299 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

	@Override
	public void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.updatePlaybackUiState();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
    	radio.trackInfoShoutcast = "";
    	radio.trackInfoDescription = item.description;
    	radio.refreshTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
