/*
 * Receives track info for one audio item, copies it into the radio's track-info fields, clears the
 * pending task and item, and then replaces the loading dialog with the track info dialog.
 */
package com.qualato.Heavy.Metal.Radio;

final class TrackInfoLoadCallback implements TrackInfoCallback {
	final Radio85847 radio;
	final AudioItem item;
	
	TrackInfoLoadCallback(final Radio85847 radio, final AudioItem item) {
		this.radio = radio;		
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Remove loading dialog and show Track Info dialog
		radio.removeDialog(3);
		
		radio.infoTask = null;
		radio.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year, so values from a previously shown item
		// do not remain.
		if (trackInfo != null) {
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

		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingItem = null;
		radio.showDialog(2);
	}
}
