package com.qualato.Heavy.Metal.Radio;

/**
 * Passes the result of a stream info lookup, together with the captured AudioItem, to
 * Radio76312.showTrackInfo.
 */
final class Radio76312$15 implements StreamInfoTask.Listener {
    final Radio76312 radio;
    private final AudioItem val$item;

    Radio76312$15(Radio76312 radio, AudioItem item) {
        this.radio = radio;
        this.val$item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        this.radio.showTrackInfo(this.val$item, info);
    }

    @Override
    public final void onError(String html, int code) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml; any other code has no
        // effect.
        if (code == -3 || code == -1) {
            this.radio.lastBadHtml = html;
        }
    }
}
