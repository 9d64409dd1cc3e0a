/*
 * Receives the outcome of a remote track lookup for one track: a result is passed on, together
 * with the track, to Radio81429.access$3100, and an error with code -3 or -1 stores its HTML in
 * radio.lastBadHtml, while other codes are ignored.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio81429$15
implements RemoteTrackInfoTask.TrackListener {
    final AudioItem val$track;
    final Radio81429 radio;

    Radio81429$15(Radio81429 radio, AudioItem audioItem) {
        this.radio = radio;
        this.val$track = audioItem;
    }

    @Override
    public final void onError(String html, int code) {
        if (code == -3 || code == -1) {
            this.radio.lastBadHtml = html;
        }
    }

    @Override
    public final void onTrackResult(TrackResult trackResult) {
        Radio81429.access$3100(this.radio, this.val$track, trackResult);
    }
}
