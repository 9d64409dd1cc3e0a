package com.qualato.Heavy.Metal.Radio;

/**
 * Shows the track info dialog from the item alone, leaving artist, album, year and shoutcast
 * fields empty.
 */
final class ShowTrackInfoTask implements Runnable {
	final Radio85847 radio;
	final AudioItem item;
	
	ShowTrackInfoTask(final Radio85847 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
	// Remove loading dialog and show Track Info dialog
		radio.removeDialog(3);
		
		Radio85847.clearTrackInfo(radio);
		Radio85847.resetTrackInfoState(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		Radio85847.refreshTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);				
	}
}
