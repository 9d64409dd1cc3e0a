/*
 * Shows the track-info dialog using only what the track itself holds: title and description from
 * the track, while artist, album, year and Shoutcast are cleared. Unlike the TrackInfo callback,
 * it calls access$5400 before the fields are set rather than after trackInfoShowing is set.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio81429$17
implements Runnable {
    final AudioItem val$track;
    final Radio81429 radio;

    Radio81429$17(Radio81429 radio, AudioItem audioItem) {
        this.radio = radio;
        this.val$track = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio81429.access$5200(this.radio);
        Radio81429.access$5400(this.radio);
        this.radio.trackInfoTitle = this.val$track.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.val$track.description;
        Radio81429.access$5000(this.radio);
        this.radio.trackInfoShowing = true;
        this.radio.showDialog(2);
    }
}
