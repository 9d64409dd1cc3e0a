/*
 * Fills the track info fields of a Radio76323 from a fetched TrackInfo and from the item's own
 * title and description, then shows the track info dialog.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76323$16 implements TrackInfoCallback {
	final Radio76323 radio;
	final AudioItem item;

	Radio76323$16(Radio76323 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// 3 is the progress dialog, 2 the track info dialog
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year.
		if(trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfo();
		radio.showingTrackInfo = true;
		radio.updatePlaybackUi();
		radio.showDialog(2);
	}
}
