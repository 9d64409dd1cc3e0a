/*
 * Shows the track info dialog for an item using only its title and description, and clears the
 * artist, album, year and Shoutcast fields.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76323$17 implements Runnable {
	final Radio76323 radio;
	final AudioItem item;

	Radio76323$17(Radio76323 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// 3 is the progress dialog, 2 the track info dialog
		radio.removeDialog(3);
		radio.clearTrackInfo();
		// This path refreshes the playback UI before setting the fields, whereas the
		// TrackInfoCallback path does it afterwards.
		radio.updatePlaybackUi();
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
