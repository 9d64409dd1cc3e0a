/*
 * Forwards a stream info result for one AudioItem to showTrackInfo. On error, it may keep the
 * returned HTML.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76305TrackListener implements StreamInfoTask.Listener {
    private final Radio76305 radio;

    private final AudioItem item;

    Radio76305TrackListener(Radio76305 aRadio76305, AudioItem anAudioItem) {
        this.radio = aRadio76305;
        this.item = anAudioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo trackResult) {
        this.radio.showTrackInfo(this.item, trackResult);
    }

    @Override
    public final void onError(String html, int status) {
        // Only statuses -3 and -1 store the HTML in lastBadHtml; any other error status is
        // ignored.
        if (status == -3 || status == -1) {
            this.radio.lastBadHtml = html;
        }
    }
}
