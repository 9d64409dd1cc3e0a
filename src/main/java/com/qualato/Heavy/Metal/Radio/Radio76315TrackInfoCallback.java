/*
 * Receives the looked-up info for one audio item and fills the activity's track-info fields, then
 * refreshes them, marks them showing, updates the display and opens dialog 2. The title and
 * description come from the item. Artist, album and year come from the result, or become empty
 * strings when the result is null.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76315TrackInfoCallback implements TrackInfoCallback {
    final Radio76315 radio;
    final AudioItem item;

    Radio76315TrackInfoCallback(Radio76315 activity, AudioItem audioItem) {
        this.radio = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfoState();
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
        // Cleared whatever the lookup returned.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.refreshTrackInfo();
        this.radio.trackInfoShowing = true;
        this.radio.updateTrackInfoDisplay();
        this.radio.showDialog(2);
    }
}
