/*
 * Fills the activity's track-info fields from the audio item alone: the title and description come
 * from the item, and artist, album, year and shoutcast are cleared. It then shows dialog 2.
 * cacheTrackInfo is called before these fields are set.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76302ShowTrackInfoRunnable implements Runnable {
    final Radio76302 radio;
    final AudioItem item;

    Radio76302ShowTrackInfoRunnable(Radio76302 activity, AudioItem item) {
        this.radio = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.stopTrackInfoTask();
        radio.cacheTrackInfo();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateLastArtistTitle();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
