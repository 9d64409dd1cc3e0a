/*
 * Forwards stream info for its item to showTrackInfo on the activity. On error, only status codes
 * -3 and -1 keep the returned HTML in lastBadHtml, and other codes are ignored.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76302TrackListener implements StreamInfoTask.Listener {
    final Radio76302 radio;
    final AudioItem item;

    Radio76302TrackListener(Radio76302 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo trackInfo) {
        radio.showTrackInfo(this.item, trackInfo);
    };

    @Override
    public final void onError(String html, int statusCode) {
        if (statusCode == -3 || statusCode == -1) {
            radio.lastBadHtml = html;
        }
    }
}
