/*
 * Shows dialog 2 for one track without fetched details: it removes dialog 3, clears the loader and
 * pending item, takes title and description from the track and blanks the other fields.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76294$17 implements Runnable {
	final Radio76294 screen;
	final AudioItem track;

	Radio76294$17(Radio76294 paramRadio, AudioItem paramAudioItem) {
		screen = paramRadio;
		track = paramAudioItem;
	}

	@Override
	public final void run() {
		screen.removeDialog(3);
		screen.trackInfoLoader = null;
		screen.pendingTrackInfoItem = null;
		screen.trackInfoTitle = track.title;
		screen.trackInfoArtist = "";
		screen.trackInfoAlbum = "";
		screen.trackInfoYear = "";
		screen.trackInfoShoutcast = "";
		screen.trackInfoDescription = track.description;
		screen.trackInfoScrollY = 0;
        screen.showingTrackInfo = true;
		screen.showDialog(2);
	}
}
