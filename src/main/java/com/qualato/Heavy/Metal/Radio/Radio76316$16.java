/*
 * Callback that fills the radio's track-info fields from the item and the received TrackInfo, then
 * shows dialog 2 after removing dialog 3 and calling playOrDownload.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76316$16 implements TrackInfoCallback {

	final Radio76316 radio;
	final AudioItem item;

	Radio76316$16(final Radio76316 radio, final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		
		radio.removeDialog(3);
		
		radio.clearTrackInfo();

		radio.trackInfoTitle = item.title;

		// A null TrackInfo leaves artist, album and year as empty strings, while the title and
		// description still come from the item.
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

		radio.populateShoutcastInfo();
		
		radio.showingTrackInfo = true;

		radio.playOrDownload();

		radio.showDialog(2);

	}
}
