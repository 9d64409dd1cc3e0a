/*
 * Fills the radio's track-info fields when track information for one AudioItem arrives, then
 * removes dialog 3 and shows dialog 2. Title and description always come from the item; artist,
 * album and year come from trackInfo, or are empty when it is null, and the shoutcast field is
 * always cleared.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76311$16 implements com.qualato.Heavy.Metal.Radio.TrackInfoCallback {
    final Radio76311 radio;
	final AudioItem item;
	
	Radio76311$16(Radio76311 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
    public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio76311.access$5200(radio);
		radio.trackInfoTitle = item.title;
		if ( trackInfo != null ) {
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
		Radio76311.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio76311.access$5400(radio);
		radio.showDialog(2);
	}
}
