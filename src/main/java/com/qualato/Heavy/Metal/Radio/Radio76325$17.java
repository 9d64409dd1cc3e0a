package com.qualato.Heavy.Metal.Radio;

final class Radio76325$17 implements Runnable {
    final /* synthetic */ AudioItem val$item;
    final /* synthetic */ Radio76325 this$0;

    Radio76325$17(Radio76325 radio76325, AudioItem audioItem) {
        this.this$0 = radio76325;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Radio76325.clearTrackInfo(this.this$0);
        // Here the views are reset before the fields are filled, unlike the TrackInfoCallback
        // path.
        Radio76325.resetTrackInfoViews(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        Radio76325.updateTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
