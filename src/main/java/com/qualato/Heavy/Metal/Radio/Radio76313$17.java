/*
 * Shows the track-info dialog for one AudioItem with only its title and description, after closing
 * the loading dialog. Here refreshTrackInfoDialog runs right after clearTrackInfo, before the
 * fields are set.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76313$17 implements Runnable {

	final Radio76313 radio;
	final AudioItem item;
	
	Radio76313$17(Radio76313 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// 3: loading dialog
		radio.removeDialog(3);	
		radio.clearTrackInfo();
		radio.refreshTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;			
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		// 2: track info dialog
		radio.showDialog(2);
	}

}
