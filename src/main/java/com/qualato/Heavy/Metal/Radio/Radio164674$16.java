/*
 * Fills the track info fields of Radio164674 from a TrackInfo result for one item, using empty
 * artist, album and year when the result is null. It clears the pending task and item, resets the
 * scroll, and swaps dialog 3 for dialog 2.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio164674$16 implements TrackInfoCallback {
    final Radio164674 radio;
    final AudioItem item;

    Radio164674$16(Radio164674 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        radio.removeDialog(3);

        radio.pendingTask = null;
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingTrackItem = null;
        // All fields are set before showDialog, so dialog 2 is built from this item's values.
        radio.showDialog(2);
    }
}
