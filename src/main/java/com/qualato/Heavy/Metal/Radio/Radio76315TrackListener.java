/*
 * Connects a track lookup for one audio item to the activity: a loaded result is passed with the
 * item to showTrackInfo.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76315TrackListener implements TrackLookup.TrackListener {
    final Radio76315 radio;
    final AudioItem item;

    Radio76315TrackListener(Radio76315 activity, AudioItem audioItem) {
        this.radio = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackLoaded(TrackResult result) {
        this.radio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml; other errors are
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.radio.lastBadHtml = html;
        }
    }
}
