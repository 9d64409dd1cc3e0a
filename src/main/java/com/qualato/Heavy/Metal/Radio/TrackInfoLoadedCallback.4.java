/*
 * Receives fetched track info and fills the radio's track info fields from both the item and the
 * result. It dismisses dialog 3, refreshes the views and shows dialog 2. Unlike
 * EmptyTrackInfoRunnable, it calls prepareTrackInfoDialog after the fields are set.
 */
package com.qualato.Heavy.Metal.Radio;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    TrackInfoLoadedCallback(Radio85848 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;

    }

    @Override // com.qualato.Heavy.Metal.Radio.TrackInfoCallback
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio85848.resetTrackInfo(radio);
        radio.trackInfoTitle = item.title;
        // A null result still leads to the dialog, with artist, album and year left empty.
        if (trackInfo != null){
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
        Radio85848.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        Radio85848.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
    }

    private final Radio85848 radio;
    private final AudioItem item;
}
