/*
 * Fills the Radio81429 track-info fields once a TrackInfo arrives, then removes dialog 3 and shows
 * dialog 2. The title and description always come from the track itself; artist, album and year
 * come from the TrackInfo, or become empty strings when it is null, and the Shoutcast field is
 * always cleared. The access$ calls run before and after these assignments in the order shown.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio81429$16
implements TrackInfoCallback {
    final AudioItem val$track;
    final Radio81429 radio;

    Radio81429$16(Radio81429 radio, AudioItem audioItem) {
        this.radio = radio;
        this.val$track = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio81429.access$5200(this.radio);
        this.radio.trackInfoTitle = this.val$track.title;
        // A null TrackInfo still shows the dialog, with only the track's own title and description
        // filled in.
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
        this.radio.trackInfoDescription = this.val$track.description;
        Radio81429.access$5000(this.radio);
        this.radio.trackInfoShowing = true;
        Radio81429.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}
