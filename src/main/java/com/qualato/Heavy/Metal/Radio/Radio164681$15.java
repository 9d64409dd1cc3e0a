/*
 * Listener for a stream-info request on one audio item; a result goes with the item to the radio's
 * showTrackInfo.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio164681$15 implements StreamInfoTask.Listener {
    Radio164681$15(final Radio164681 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    public final void onStreamInfo(final StreamInfo info) {
        radio.showTrackInfo(item, info);
    }

    public final void onError(String error, int what) {
        // Only codes -3 and -1 store the error text in lastBadHtml; other codes are ignored.
        switch (what) {
            case -3:
            case -1:
                radio.lastBadHtml = error;
        }
    }

    final Radio164681 radio;
    final AudioItem item;
}
