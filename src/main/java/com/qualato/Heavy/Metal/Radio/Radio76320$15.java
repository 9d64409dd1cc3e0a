/*
 * Forwards a remote track lookup's result for one item to Radio76320.showTrackInfo, and keeps the
 * raw source of some bad-HTML reports on the activity.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76320$15 implements com.qualato.Heavy.Metal.Radio.RemoteTrackInfoTask.TrackListener {

    Radio76320$15(Radio76320 radio76320, AudioItem audioItem) {
        this.radio = radio76320;
        this.item = audioItem;
    }

    final Radio76320 radio;
    final AudioItem item;

    @Override
    public final void onResult(TrackResult result) {
        Radio76320.showTrackInfo(this.radio, this.item, result);
    }

    @Override
    public final void onBadHtml(String src, int errorType) {
        // Only error types -3 and -1 store the source; other types leave lastBadHtml unchanged.
        if ((errorType == -3) || (errorType == -1)) {
            this.radio.lastBadHtml = src;
        }
    }
}
