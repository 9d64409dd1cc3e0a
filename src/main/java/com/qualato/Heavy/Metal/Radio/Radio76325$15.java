/*
 * Passes the result of a stream info lookup for one track back to the owning screen.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76325$15 implements StreamInfoTask.Listener {
    final /* synthetic */ AudioItem trackItem;
    final /* synthetic */ Radio76325 screen;

    Radio76325$15(Radio76325 radio76325, AudioItem item) {
        this.screen = radio76325;
        this.trackItem = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this.screen.showTrackInfo(this.trackItem, streamInfo);
    }

    @Override
    public final void onError(String html, int status) {
        // Only status -3 or -1 keeps the failing HTML in lastBadHtml; any other error code is
        // dropped.
        if (status == -3 || status == -1) {
            this.screen.lastBadHtml = html;
        }
    }
}
