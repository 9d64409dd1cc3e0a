/*
 * Fills the screen's track-info fields for one track, removes dialog 3 and shows dialog 2; a null
 * result blanks artist, album and year, while title and description still come from the track.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76294$16 implements TrackInfoCallback {
	final Radio76294 screen;
	final AudioItem track;

	Radio76294$16(Radio76294 paramRadio, AudioItem paramAudioItem) {
		screen = paramRadio;
		track = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		screen.removeDialog(3);
		// Clearing trackInfoLoader and pendingTrackInfoItem marks the lookup as finished.
		screen.trackInfoLoader = null;
		screen.trackInfoTitle = track.title;
		if (trackInfo != null) {
			screen.trackInfoArtist = trackInfo.artist;
			screen.trackInfoAlbum = trackInfo.album;
			screen.trackInfoYear = trackInfo.year;
		} else {
			screen.trackInfoArtist = "";
			screen.trackInfoAlbum = "";
			screen.trackInfoYear = "";
		}
		screen.trackInfoShoutcast = "";
		screen.trackInfoDescription = track.description;
		screen.trackInfoScrollY = 0;
        screen.showingTrackInfo = true;
        screen.pendingTrackInfoItem = null;
		screen.showDialog(2);
	}
}
