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
        this.this$0.trackInfoTask = null;
        // Here the pending item is cleared before the fields are filled, unlike the
        // TrackInfoCallback path.
        this.this$0.trackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
