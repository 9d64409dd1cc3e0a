/*
 * Fills the radio's track info with only the item's title and description, blanking artist, album,
 * year and shoutcast, after removing dialog 3, resetting the track info state and refreshing now
 * playing; it then updates the remote control metadata, sets showingTrackInfo and shows dialog 2.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76295FallbackInfo implements Runnable {
    final Radio76295 radio;
    final AudioItem item;

    Radio76295FallbackInfo(Radio76295 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
                        
        radio.resetTrackInfoState();
                        
        radio.updateNowPlaying();

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.updateRemoteControlMetadata();
                        
        radio.showingTrackInfo = true;
                        
        radio.showDialog(2);
    }
}
