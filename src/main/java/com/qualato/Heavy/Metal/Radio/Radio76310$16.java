/*
 * Fills the outer object's track-info fields when a lookup returns: it removes dialog 3, takes
 * title and description from the item and artist, album and year from the result, then shows
 * dialog 2.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76310$16
implements TrackInfoCallback {
    final Radio76310 outer;
    final AudioItem item;

    Radio76310$16(Radio76310 radio, AudioItem audioItem) {
        this.outer = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Radio76310.access$5200(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // A null result sets artist, album and year to empty strings, so no values from an earlier
        // item remain on screen.
        if (null != trackInfo) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Radio76310.access$5000(this.outer);
        this.outer.showingTrackInfo = true;
        Radio76310.access$5400(this.outer);
        this.outer.showDialog(2);
    }
}
