/*
 * Receives the stream info result for one audio item on behalf of a Radio164674. On success it
 * shows the track info, and on error it keeps the returned HTML in radio.lastBadHtml, but only for
 * status codes -3 or -1.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio164674$15 implements StreamInfoTask.Listener {
    final Radio164674 radio;
    final AudioItem item;

    Radio164674$15(Radio164674 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String lastBadHtml, int statusCode) {
        if ((-3 == statusCode) || (-1 == statusCode)) {
            radio.lastBadHtml = lastBadHtml;
        }
    }
}
