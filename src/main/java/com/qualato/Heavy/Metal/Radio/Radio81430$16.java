/*
 * When track info arrives for an item, it removes dialog 3 and clears the pending task and pending
 * item. It then fills the track-info fields from the info, using empty strings when the info is
 * null, and from the item's title and description. Finally it resets the scroll position to the
 * top and shows dialog 2.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio81430$16 implements TrackInfoCallback {
    final AudioItem item;
    final Radio81430 radio;

    Radio81430$16(Radio81430 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.trackInfoTitle = this.item.title;
        if (info != null) {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.pendingTrackInfoItem = null;
        this.radio.showDialog(2);
    }
}
