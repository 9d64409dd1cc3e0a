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
        // Dialog 3 is removed and the old values cleared before the new track fills the fields.
        this.this$0.removeDialog(3);
        Radio76325.clearTrackInfo(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        // With no track info, the metadata fields are blanked so values from an earlier track are
        // not shown.
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackYear = trackInfo.year;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        // The fields must be set before updateTrackInfoViews, and showingTrackInfo before dialog 2
        // opens.
        Radio76325.updateTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        Radio76325.resetTrackInfoViews(this.this$0);
        this.this$0.showDialog(2);
    }
}
