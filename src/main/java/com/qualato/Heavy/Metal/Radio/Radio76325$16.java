package com.qualato.Heavy.Metal.Radio;

final class Radio76325$16 implements TrackInfoCallback {
    final /* synthetic */ AudioItem trackItem;
    final /* synthetic */ Radio76325 screen;

    Radio76325$16(Radio76325 radio76325, AudioItem audioItem) {
        this.screen = radio76325;
        this.trackItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the lookup task cleared before the new track fills the fields.
        this.screen.removeDialog(3);
        this.screen.trackInfoTask = null;
        this.screen.trackInfoTitle = this.trackItem.title;
        // With no track info, the metadata fields are blanked so values from an earlier track are
        // not shown.
        if (trackInfo != null) {
            this.screen.trackInfoArtist = trackInfo.artist;
            this.screen.trackInfoAlbum = trackInfo.album;
            this.screen.trackInfoYear = trackInfo.year;
        } else {
            this.screen.trackInfoArtist = "";
            this.screen.trackInfoAlbum = "";
            this.screen.trackInfoYear = "";
        }
        this.screen.trackInfoShoutcast = "";
        this.screen.trackInfoDescription = this.trackItem.description;
        // The fields must be set, and showingTrackInfo too, before dialog 2 opens; the scroll
        // position starts at the top.
        this.screen.trackInfoScrollY = 0;
        this.screen.showingTrackInfo = true;
        this.screen.trackInfoItem = null;
        this.screen.showDialog(2);
    }
}
