/*
 * Callback that, once the track-info lookup for an item returns, closes dialog 3 and clears the
 * info task and pending item. It fills the radio's track-info fields from the item and the result,
 * resets the scroll position and opens dialog 2. A null result sets artist, album and year to
 * empty strings instead of null.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76319$16 implements TrackInfoCallback {
    final Radio76319 radio;
    final AudioItem item;

    Radio76319$16(Radio76319 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.infoTask = null;
        this.radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }

        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.pendingItem = null;
        this.radio.showDialog(2);
    }
}
