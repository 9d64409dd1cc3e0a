/*
 * Fills Radio85849's track-info fields for one AudioItem when a TrackInfoCallback delivers. Title
 * and description always come from the item, while artist, album and year come from the TrackInfo
 * or are left blank when it is null; the Shoutcast field is always blank. Dialog 3 is removed
 * first, and dialog 2 is shown last, after showingTrackInfo is set and access$5400 runs.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio85849$16 implements TrackInfoCallback {
    final Radio85849 radio;
    final AudioItem item;
    
    Radio85849$16(Radio85849 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        /* Remove the progress dialog and display the track info. */
        
        radio.removeDialog(3);
        
        Radio85849.access$5200(radio);
        
        radio.trackInfoTitle = item.title;
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio85849.access$5000(radio);
        
        radio.showingTrackInfo = true;
        
        Radio85849.access$5400(radio);
        
        radio.showDialog(2);
        
    }

}
