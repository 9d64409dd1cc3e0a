/*
 * Runnable that opens dialog 2 for an item after closing dialog 3. The display shows only the
 * item's title and description, with artist, album, year and Shoutcast left empty. The info task
 * and pending item are cleared and the scroll position is reset, following the same steps as
 * Radio76319$16 without a lookup result.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76319$17 implements Runnable {
    final Radio76319 radio;
    final AudioItem item;

    Radio76319$17(Radio76319 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.infoTask = null;
        this.radio.pendingItem = null;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
