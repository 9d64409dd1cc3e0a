/*
 * Shows track info built only from the item's title and description, with artist, album, year and
 * shoutcast blanked. It dismisses dialog 3 first and shows dialog 2 last.
 */
package com.qualato.Heavy.Metal.Radio;

final class EmptyTrackInfoRunnable implements Runnable {
    EmptyTrackInfoRunnable(Radio85848 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;

    }

    @Override // java.lang.Runnable
    public final void run() {
        radio.removeDialog(3);
        Radio85848.resetTrackInfo(radio);
        Radio85848.prepareTrackInfoDialog(radio);
        // Assigned between resetTrackInfo and updateTrackInfoViews, so the views are refreshed
        // from these values.
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio85848.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    private final Radio85848 radio;
    private final AudioItem item;
}
