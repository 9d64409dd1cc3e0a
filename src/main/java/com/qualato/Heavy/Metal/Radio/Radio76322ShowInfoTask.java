/*
 * Shows an item with no fetched track data: it clears artist, title, album and comment, takes the
 * item's title and description, marks info ready, and replaces dialog 3 with dialog 2.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76322ShowInfoTask implements Runnable {

	private final Radio76322 radio;
	private final AudioItem item;

	Radio76322ShowInfoTask(Radio76322 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

    @Override
    public final void run() {
    	radio.removeDialog(3);
    	radio.initNotificationText();
    	radio.updateNotification();
    	radio.itemTitle = item.title;
    	radio.trackAlbum = radio.trackArtist = radio.trackTitle = "";
    	radio.trackComment = "";
    	radio.itemDescription = item.description;
    	radio.initTrackLabel();
    	radio.trackInfoReady = true;
    	radio.showDialog(2);
    }

}
