/*
 * Runnable that fills Radio85849's track-info fields from one AudioItem alone, taking its title
 * and description and blanking the artist, album, year and Shoutcast text. It removes dialog 3 and
 * calls access$5200 and access$5400 before the fields are set, calls access$5000 after them, and
 * shows dialog 2 once showingTrackInfo is set.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio85849$17 implements Runnable {
    final Radio85849 radio;
    final AudioItem item;
    
    Radio85849$17(Radio85849 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void run() {
        /* Remove the progress dialog and display the track info
         * that the audio item itself provides.
         */
        
        radio.removeDialog(3);
        
        Radio85849.access$5200(radio);
        Radio85849.access$5400(radio);
        
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio85849.access$5000(radio);
        
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
