/*
 * Listener that passes stream info for one audio item to the radio's track-info display, and
 * records the playlist URL in lastBadHtml only for error codes -3 and -1.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76319$15 implements StreamInfoTask.Listener {
    final Radio76319 radio;
    final AudioItem item;

    Radio76319$15(Radio76319 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String playlistUrl, int trackResultNumber) {
        if (trackResultNumber == -3 || trackResultNumber == -1) {
            this.radio.lastBadHtml = playlistUrl;
        }

    }

    @Override
    public final void onStreamInfo(StreamInfo trackResult) {
        this.radio.showTrackInfo(this.item, trackResult);
    }
}
