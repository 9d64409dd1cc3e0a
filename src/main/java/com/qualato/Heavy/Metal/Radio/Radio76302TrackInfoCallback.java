/*
 * Handles a track-info result: closes dialog 3, stops the task, takes the title and description
 * from the item, and takes artist, album and year from trackInfo, or empty strings when it is
 * null. It clears shoutcast, then caches the fields and shows dialog 2.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76302TrackInfoCallback implements TrackInfoCallback {
    final Radio76302 radio;
    final AudioItem item;

    Radio76302TrackInfoCallback(Radio76302 activity, AudioItem item) {
        this.radio = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.stopTrackInfoTask();
        radio.trackInfoTitle = item.title;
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
        radio.trackInfoDescription = item.description;
        radio.updateLastArtistTitle();
        radio.showingTrackInfo = true;
        radio.cacheTrackInfo();
        radio.showDialog(2);
    }
}
