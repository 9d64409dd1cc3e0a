/*
 * Track-info callback for one audio item: it closes dialog 3, fills the radio's track-info fields
 * from the item and the result, then opens dialog 2.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio164681$16 implements TrackInfoCallback {
    Radio164681$16(final Radio164681 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    public final void onTrackInfo(final TrackInfo info) {
        radio.removeDialog(3);
        radio.resetUnavailableTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.setTrackInfoLink();
        radio.showingTrackInfo = true;
        radio.dumpTrackInfo();
        radio.showDialog(2);
    }

    final Radio164681 radio;
    final AudioItem item;
}
