/*
 * Passes a remote track lookup's result to Radio76335, together with the item the lookup was
 * started for.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76335TrackListener implements RemoteTrackInfoTask.TrackListener {
    final Radio76335 radio;

    final AudioItem item;

    Radio76335TrackListener(Radio76335 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
        radio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String source, int errorNum) {
        // Only error codes -3 and -1 keep the returned source in lastBadHtml; any other error is
        // ignored.
        if (errorNum == -3 || errorNum == -1) {
            radio.lastBadHtml = source;
        }
    }
}
