/*
 * Fills the activity's track-info fields for one item from a TrackInfo callback and opens dialog
 * 2, after removing dialog 3.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76320$16 implements TrackInfoCallback {

    Radio76320$16(Radio76320 radio76320, AudioItem audioItem) {
        this.radio = radio76320;
        this.item = audioItem;
    }

    final Radio76320 radio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(com.qualato.Heavy.Metal.Radio.TrackInfo info) {
        this.radio.removeDialog(3);
        Radio76320.clearTrackInfo(radio);
        this.radio.trackInfoTitle = this.item.title;
        // A null info still opens the dialog, with artist, album and year set to empty strings;
        // title and description always come from the item.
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
        // Views are refreshed before the dialog is prepared and shown, so it opens with these
        // values.
        Radio76320.updateTrackInfoViews(radio);
        this.radio.showingTrackInfo = true;
        Radio76320.prepareTrackInfoDialog(radio);
        this.radio.showDialog(2);
    }
}
