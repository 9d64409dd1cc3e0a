/*
 * Fills Radio76309's track-info fields from a lookup for one AudioItem, then replaces dialog 3
 * with dialog 2. Title and description always come from the AudioItem. Artist, album and year come
 * from trackInfo, or are set to empty strings when it is null.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76309$16 implements TrackInfoCallback {
    final Radio76309 radio;
    final AudioItem audioItem;

    Radio76309$16(Radio76309 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio76309.resetTrackInfo(radio);
        radio.trackInfoTitle = audioItem.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        // The views are updated only after every field is set, and showingTrackInfo is set before
        // refreshNowPlaying.
        Radio76309.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        Radio76309.refreshNowPlaying(radio);
        radio.showDialog(2);
    }
}
