/*
 * Fills the Radio76305 track-info fields using only the item's own title and description, with
 * every other field blank, then replaces dialog 3 with dialog 2. No lookup result is used here.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76305TrackInfoRunnable implements Runnable {
    private final Radio76305 radio;

    private final AudioItem item;

    Radio76305TrackInfoRunnable(Radio76305 aRadio76305, AudioItem anAudioItem) {
        this.radio = aRadio76305;
        this.item = anAudioItem;
    }

    @Override
    public final void run() {
        // The pending task and item are cleared before the dialog opens, as in the callback path.
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.pendingTrackInfoItem = null;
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
