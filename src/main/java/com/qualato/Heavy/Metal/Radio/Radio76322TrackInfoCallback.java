/*
 * Takes fetched track info for an item and copies its artist, title and album into Radio76322,
 * then refreshes the label and notification and replaces dialog 3 with dialog 2.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76322TrackInfoCallback implements TrackInfoCallback {

	private final Radio76322 radio;
	private final AudioItem item;

	Radio76322TrackInfoCallback(Radio76322 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
    @Override
    public final void onTrackInfo(TrackInfo result) {
    	radio.removeDialog(3);
    	radio.initNotificationText();
    	radio.itemTitle = item.title;
    	if (result != null) {
    		radio.trackArtist = result.artist;
    		radio.trackTitle = result.title;
    		radio.trackAlbum = result.album;
    	} else {
    		radio.trackAlbum = radio.trackArtist = radio.trackTitle = "";
    	}
    	radio.trackComment = "";
    	radio.itemDescription = item.description;
    	radio.initTrackLabel();
    	radio.trackInfoReady = true;
    	radio.updateNotification();
    	radio.showDialog(2);
    }
}
