/*
 * Fills the activity's track-info fields from a TrackInfo result, then replaces dialog 3 with
 * dialog 2. Title and description always come from the captured track. Artist, album and year come
 * from the result, or are blanked when it is null, and the Shoutcast field is always blanked.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76308$16 implements TrackInfoCallback {

    private final Radio76308 radio;
    private final AudioItem track;

    Radio76308$16(Radio76308 radio, AudioItem track) {
        this.radio = radio;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.resetTrackInfo();
        this.radio.trackInfoTitle = this.track.title;
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }

        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.track.description;
        this.radio.refreshTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.prepareTrackInfoDialog();
        this.radio.showDialog(2);
    }

}
