/*
 * Receives stream info for one audio item and passes it to showTrackInfo; on error code -3 or -1
 * it stores the returned HTML in lastBadHtml.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio81430$15 implements StreamInfoTask.Listener {
    final AudioItem item;
    final Radio81430 radio;

    Radio81430$15(Radio81430 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        this.radio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String html, int msgID) {
        if (msgID == -3 || msgID == -1) {
            this.radio.lastBadHtml = html;
        }
    }
}
