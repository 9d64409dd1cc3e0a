package com.qualato.Heavy.Metal.Radio;

final class Radio76325$15 implements StreamInfoTask.Listener {
    final /* synthetic */ AudioItem val$item;
    final /* synthetic */ Radio76325 this$0;

    Radio76325$15(Radio76325 radio76325, AudioItem item) {
        this.this$0 = radio76325;
        this.val$item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this.this$0.showTrackInfo(this.val$item, streamInfo);
    }

    @Override
    public final void onError(String html, int status) {
        // Only statuses -3 and -1 keep the response body; any other failure leaves lastBadHtml
        // unchanged.
        if (status == -3 || status == -1) {
            this.this$0.lastBadHtml = html;
        }
    }
}
