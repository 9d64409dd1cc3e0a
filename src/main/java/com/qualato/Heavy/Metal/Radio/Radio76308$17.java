/*
 * Removes dialog 3 and shows dialog 2 for the captured track using only its title and description,
 * after resetTrackInfo, with artist, album, year and Shoutcast set to empty strings.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76308$17 implements Runnable {

    private final Radio76308 radio;
    private final AudioItem track;

    Radio76308$17(Radio76308 radio, AudioItem track) {
        this.radio = radio;
        this.track = track;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.resetTrackInfo();
        this.radio.prepareTrackInfoDialog();
        this.radio.trackInfoTitle = this.track.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.track.description;
        this.radio.refreshTrackInfoViews();
        // The flag is set before showDialog(2), as on the TrackInfoCallback path.
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }

}
