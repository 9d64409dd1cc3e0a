/*
 * Runnable that fills the radio's track info from the item alone, with artist, album, year and
 * shoutcast fields set empty, then shows dialog 2 after removing dialog 3.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76316$17 implements Runnable {
		
	final Radio76316 radio;
	final AudioItem item;

	Radio76316$17(final Radio76316 radio, final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		
		radio.removeDialog(3);
		
		radio.clearTrackInfo();

		// Here playOrDownload runs before the track-info fields are assigned.
		radio.playOrDownload();
		
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		radio.populateShoutcastInfo();
		
		radio.showingTrackInfo = true;
		
		radio.showDialog(2);
	}
}
