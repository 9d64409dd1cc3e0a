package com.qualato.Heavy.Metal.Radio;

/**
 * When a TrackInfo lookup completes, fills Radio76312's track info fields for the captured
 * AudioItem, then removes dialog 3 and shows dialog 2.
 */
final class Radio76312$16 implements TrackInfoCallback {
    final Radio76312 radio;
    private final AudioItem val$item;

    Radio76312$16(Radio76312 radio, AudioItem item) {
        this.radio = radio;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.trackInfoTitle = this.val$item.title;
        // A null info still shows the dialog, with artist, album and year set to empty strings
        // rather than null.
        if (info != null) {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }

        // On this path the shoutcast field is always blank, and the description always comes from
        // the item, not from the lookup.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.val$item.description;
        this.radio.bindTrackInfo();
        this.radio.showingTrackInfo = true;
        this.radio.refreshTrackInfoViews();
        this.radio.showDialog(2);
    }
}
