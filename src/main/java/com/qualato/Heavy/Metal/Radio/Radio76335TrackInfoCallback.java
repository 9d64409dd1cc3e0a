/*
 * Fills the Radio76335 track-info fields from a lookup result plus the item's own title and
 * description, then removes dialog 3 and shows dialog 2.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76335TrackInfoCallback implements TrackInfoCallback {
    final Radio76335 radio;

    final AudioItem item;

    Radio76335TrackInfoCallback(Radio76335 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        radio.removeDialog(3);
        radio.clearTrackInfoState();
        radio.trackInfoTitle = item.title;

        // A null result still opens the dialog, with artist, album and year left blank; the
        // Shoutcast field is cleared in both cases.
        if (result != null) {
            radio.trackInfoArtist = result.artist;
            radio.trackInfoAlbum = result.album;
            radio.trackInfoYear = result.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
