/*
 * Runnable that fills the track info fields of a Radio164676 from the AudioItem alone, with
 * artist, album, year and shoutcast left empty, clears metadataTask and pendingItem, then swaps
 * dialog 3 for dialog 2.
 */
package com.qualato.Heavy.Metal.Radio;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class TrackInfoFallbackTask implements Runnable {
    final Radio164676 radio;
    final AudioItem item;

    TrackInfoFallbackTask(Radio164676 r, AudioItem newItem) {
        radio = r;
        item = newItem;
    }

	@Override
	public final void run() {
        radio.removeDialog(3);
		radio.metadataTask = null;
		radio.pendingItem = null;
		
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;

		radio.showDialog(2);
	}
};
