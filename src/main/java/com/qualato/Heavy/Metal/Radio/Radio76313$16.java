/*
 * Fills radio's track-info fields for one AudioItem when track info arrives, then swaps the
 * loading dialog for the track-info dialog. Title and description come from the item; artist,
 * album and year come from trackInfo, or are empty strings when it is null.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76313$16 implements TrackInfoCallback {

	final Radio76313 radio;
	final AudioItem item;
	
	Radio76313$16(Radio76313 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// 3: loading dialog
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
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
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.refreshTrackInfoDialog();
		// 2: track info dialog
		radio.showDialog(2);
	}

}
