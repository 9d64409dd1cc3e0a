/*
 * Listener for one audio item that passes its stream info to the outer object through access$3100,
 * and keeps the error text in lastBadHtml only for codes -3 and -1.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76310$15
implements StreamInfoTask.Listener {
    final Radio76310 outer;
    final AudioItem item;

    Radio76310$15(Radio76310 radio, AudioItem audioItem) {
        this.outer = radio;
        this.item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        Radio76310.access$3100(this.outer, this.item, streamInfo);
    }

    @Override
    public final void onError(String string, int n) {
        if (-3 == n || -1 == n) {
            this.outer.lastBadHtml = string;
        }
    }
}
