/*
 * Opens dialog 2 for one item with only its title and description, leaving every other track-info
 * field empty.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76320$17 implements Runnable {

    Radio76320$17(Radio76320 radio76320, AudioItem audioItem) {
        this.radio = radio76320;
        this.item = audioItem;
    }

    final Radio76320 radio;
    final AudioItem item;

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio76320.clearTrackInfo(radio);
        // Here prepareTrackInfoDialog runs before the fields are set, whereas the TrackInfo
        // callback prepares after updating the views.
        Radio76320.prepareTrackInfoDialog(radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio76320.updateTrackInfoViews(radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
