/*
 * Builds the radio's track info when a lookup answers: title and description always come from the
 * item, artist, album and year from the TrackInfo or as empty strings when it is null, and
 * shoutcast is cleared. Dialog 3 is removed first, now playing is refreshed only after the fields
 * are set, then dialog 2 is shown.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76295TrackInfoCallback implements TrackInfoCallback {
     final Radio76295 radio;
     final AudioItem item;

    Radio76295TrackInfoCallback(Radio76295 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);

        radio.resetTrackInfoState();
                        
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.updateRemoteControlMetadata();
                        
        radio.showingTrackInfo = true;
                        
        radio.updateNowPlaying();

        radio.showDialog(2);
    }
}
