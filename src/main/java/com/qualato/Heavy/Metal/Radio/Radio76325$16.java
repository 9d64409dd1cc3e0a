package com.qualato.Heavy.Metal.Radio;

final class Radio76325$16 implements TrackInfoCallback {
    final /* synthetic */ AudioItem val$item;
    final /* synthetic */ Radio76325 this$0;

    Radio76325$16(Radio76325 radio76325, AudioItem audioItem) {
        this.this$0 = radio76325;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the lookup task cleared before the new track fills the fields.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // With no track info, the metadata fields are blanked so values from an earlier track are
        // not shown.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // The fields must be set, and showingTrackInfo too, before dialog 2 opens; the scroll
        // position starts at the top.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.trackInfoItem = null;
        this.this$0.showDialog(2);
    }
}
