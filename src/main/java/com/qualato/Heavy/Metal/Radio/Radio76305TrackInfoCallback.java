/*
 * Receives the track info lookup result for one AudioItem and copies it, along with the item's
 * title and description, into the Radio76305 track-info fields. It then clears the pending task
 * and item and shows dialog 2.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76305TrackInfoCallback implements TrackInfoCallback {
    private final Radio76305 radio;

    private final AudioItem item;

    Radio76305TrackInfoCallback(Radio76305 aRadio76305, AudioItem anAudioItem) {
        this.radio = aRadio76305;
        this.item = anAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. The fields are filled before showDialog(2)
        // so it sees this item's values.
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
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
        this.radio.trackInfoDescription = this.item.description;
        // The scroll position is reset so the dialog opens at the top for each new item.
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.pendingTrackInfoItem = null;
        this.radio.showDialog(2);
    }
}
