/*
 * Shows the same track info dialog without a lookup result: title and description come from the
 * item, and artist, album, year and shoutcast are emptied. The pending task and item are cleared
 * first, and the scroll is reset before dialog 3 is swapped for dialog 2.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio164674$17 implements Runnable {
    final Radio164674 radio;
    final AudioItem item;

    Radio164674$17(Radio164674 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);

        // no track info: use the item's own title and description
        radio.pendingTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
