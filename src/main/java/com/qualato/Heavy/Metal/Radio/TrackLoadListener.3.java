/*
 * Forwards a loaded track result for the item to the radio's showTrackInfo.
 */
package com.qualato.Heavy.Metal.Radio;

final class TrackLoadListener implements RemoteTrackInfoTask.TrackListener {
    TrackLoadListener(Radio85848 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;

    }

    @Override // com.qualato.Heavy.Metal.Radio.RemoteTrackInfoTask.TrackListener
    public final void onTrackLoaded(TrackResult trackResult) {
        radio.showTrackInfo(item, trackResult);
    }

    @Override // com.qualato.Heavy.Metal.Radio.RemoteTrackInfoTask.TrackListener
    public final void onTrackError(String errorMessage, int errorCode) {
        // Only codes -3 and -1 keep the message in lastBadHtml; every other error code is ignored.
        if (errorCode == -3 || errorCode == -1){
            radio.lastBadHtml = errorMessage;
        }
    }

    private final Radio85848 radio;
    private final AudioItem item;
}
