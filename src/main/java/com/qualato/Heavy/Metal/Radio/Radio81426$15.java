/*
 * Track-info listener bound to a Radio81426 and one AudioItem. A result is passed with that item
 * to owner.showTrackInfo, while failures with code -3 or -1 store the returned HTML in
 * owner.lastBadHtml.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio81426$15 implements RemoteTrackInfoTask.TrackListener {
    final Radio81426 owner;
    
    private final AudioItem audioItem;

    Radio81426$15(Radio81426 radio, AudioItem audioItem) {
        super();
        owner = radio;
        this.audioItem = audioItem;
    }

    @Override
    public void onFailure(String html, int code) {
        // Failures with any other code are ignored.
        if (code == -3 || code == -1) {
            owner.lastBadHtml = html;
        }
    }

    @Override
    public void onTrackResult(TrackResult trackResult) {
        owner.showTrackInfo(audioItem, trackResult);
    }
}
