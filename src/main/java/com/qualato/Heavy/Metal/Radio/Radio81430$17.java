/*
 * Shows the track-info dialog for an item using only its title and description, with artist,
 * album, year and shoutcast left empty. Before that it removes dialog 3, unregisters the
 * track-info callback, calls didPauseForDialog and prepares the dialog.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio81430$17 implements Runnable {
    final AudioItem item;
    final Radio81430 radio;

    Radio81430$17(Radio81430 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.unregisterTrackInfoCallback();
        this.radio.didPauseForDialog();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.prepareTrackInfoDialog();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
