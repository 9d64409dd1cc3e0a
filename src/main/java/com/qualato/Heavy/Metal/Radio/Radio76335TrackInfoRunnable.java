/*
 * Shows the track-info dialog for an item using only its title and description, with artist,
 * album, year and Shoutcast left blank.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76335TrackInfoRunnable implements Runnable {
    final Radio76335 radio;

    final AudioItem item;

    Radio76335TrackInfoRunnable(Radio76335 redio, AudioItem item) {
        this.radio = redio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfoState();
        // Here the dialog is prepared before the fields are filled in, whereas the result callback
        // prepares it afterwards.
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
