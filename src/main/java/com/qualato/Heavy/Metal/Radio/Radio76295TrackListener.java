/*
 * Hands a finished lookup result, with its item, to the radio's showTrackInfoDialog; status
 * reports store their HTML in lastBadHtml for statuses -3 and -1, leaving it unchanged for any
 * other status.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76295TrackListener implements RemoteTrackInfoTask.TrackListener {
     final Radio76295 radio;
     final AudioItem item;

    Radio76295TrackListener(Radio76295 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
        radio.showTrackInfoDialog(item, result);
    }

    @Override
    public final void onStatus(String html, int status) {
        // only these two statuses keep the received text
        if (status == -3 ||
                status == -1) {
            radio.lastBadHtml = html;
        }
    }
}
