/*
 * Callback that puts a TrackInfo result into a Radio164676 and swaps dialog 3 for dialog 2; the
 * title and description always come from the AudioItem.
 */
package com.qualato.Heavy.Metal.Radio;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio164676 radio;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio164676 r, AudioItem newItem) {
        radio = r;
        item = newItem;
    }
    
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);

		radio.metadataTask = null;
		radio.trackInfoTitle = item.title;
		// A null result gives empty strings for artist, album and year, never null.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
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
    
};
