/*
 * Takes the result of a remote track lookup for one AudioItem and passes it to showTrackInfo with
 * that item.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76309$15 implements RemoteTrackInfoTask.TrackListener {
    final Radio76309 radio;
    final AudioItem audioItem;

    Radio76309$15(Radio76309 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(final TrackResult result) {
        Radio76309.showTrackInfo(radio, audioItem, result);
    }

    @Override
    public final void onError(final String html, final int code) {
        // Keeps the error html only for codes -3 and -1. Other codes are ignored.
        if (code == -3 || code == -1) {
            radio.lastBadHtml = html;
        }
    }
}
