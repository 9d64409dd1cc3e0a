/*
 * Runnable that closes dialog 3 and opens dialog 2 for one audio item, showing only its title and
 * description and leaving the other track-info fields empty.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio164681$17 implements Runnable {
    Radio164681$17(final Radio164681 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    public final void run() {
        radio.removeDialog(3);
        radio.resetUnavailableTrackInfo();
        // dumpTrackInfo runs here before the fields are set, unlike in Radio164681$16, where it
        // runs after.
        radio.dumpTrackInfo();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.setTrackInfoLink();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio164681 radio;
    final AudioItem item;
}
