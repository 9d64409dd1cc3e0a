/*
 * Runnable that shows a track's details using only the item's own title and description, with
 * artist, album, year and shoutcast set to empty strings. It removes dialog 3, clears the
 * activity's track-info state, fills the fields, marks track info showing, then opens dialog 2.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76315ShowTrackRunnable implements Runnable {
    final Radio76315 radio;
    final AudioItem item;

    Radio76315ShowTrackRunnable(Radio76315 activity, AudioItem audioItem) {
        this.radio = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfoState();
        // Here the display update runs before the fields are filled, whereas
        // Radio76315TrackInfoCallback runs it after refreshTrackInfo.
        this.radio.updateTrackInfoDisplay();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.refreshTrackInfo();
        this.radio.trackInfoShowing = true;
        this.radio.showDialog(2);
    }
}
