/*
 * For one captured track, hands fetched stream info to the activity's showTrackInfo; on error
 * codes -3 or -1 it keeps the error text in lastBadHtml, and other codes are ignored.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76308$15 implements StreamInfoFetcher.Listener {

    private final Radio76308 radio;
    private final AudioItem track;

    Radio76308$15(Radio76308 radio, AudioItem track) {
        this.radio = radio;
        this.track = track;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this.radio.showTrackInfo(this.track, streamInfo);
    }

    @Override
    public final void onError(String text, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.radio.lastBadHtml = text;
        }

    }
}
