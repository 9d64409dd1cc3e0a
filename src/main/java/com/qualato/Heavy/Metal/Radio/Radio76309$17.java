/*
 * Shows track info for one AudioItem with no lookup data. The title and description come from the
 * item, the other fields are cleared, and dialog 3 is replaced with dialog 2.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76309$17 implements Runnable {
    final Radio76309 radio;
    final AudioItem audioItem;

    Radio76309$17(Radio76309 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio76309.resetTrackInfo(radio);
        // Here refreshNowPlaying runs before the fields are filled and before showingTrackInfo is
        // set, unlike the TrackInfoCallback path.
        Radio76309.refreshNowPlaying(radio);
        radio.trackInfoTitle = audioItem.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        Radio76309.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
