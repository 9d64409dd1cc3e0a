/*
 * Callback for one track's info lookup: it closes dialog 3, clears the pending task and item,
 * fills the track-info fields and opens dialog 2 with scrolling reset.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76321$16 implements TrackInfoCallback {
	final Radio76321 radio;
	final AudioItem track;

	Radio76321$16(Radio76321 _radio, AudioItem _track) {
		radio = _radio;
		track = _track;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		radio.removeDialog(3);
		radio.pendingTask = null;
		Radio76321 mainInstance  = radio;
		mainInstance.trackInfoTitle = track.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings;
		// the title and description always come from the track itself.
		if(result != null)
		{
			mainInstance.trackInfoArtist = result.artist;
			mainInstance.trackInfoAlbum = result.album;
			mainInstance.trackInfoYear = result.year;
		}
		else
		{
			mainInstance.trackInfoArtist = "";
			mainInstance.trackInfoAlbum = "";
			mainInstance.trackInfoYear = "";
		}
		mainInstance.trackInfoShoutcast = "";
		mainInstance.trackInfoDescription = track.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingItem = null;
		radio.showDialog(2);
	}
}
