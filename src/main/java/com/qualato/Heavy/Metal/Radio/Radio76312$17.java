package com.qualato.Heavy.Metal.Radio;

/**
 * Shows the track info dialog for the captured AudioItem using only its title and description;
 * artist, album, year and shoutcast are blank.
 */
final class Radio76312$17 implements Runnable {
    final Radio76312 radio;
    private final AudioItem val$item;

    Radio76312$17(Radio76312 radio, AudioItem item) {
        this.radio = radio;
        this.val$item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown, the same order the TrackInfo callback
        // uses.
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.refreshTrackInfoViews();
        this.radio.trackInfoTitle = this.val$item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.val$item.description;
        this.radio.bindTrackInfo();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
