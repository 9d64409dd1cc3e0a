/*
 * Passes a remote track-info result for one AudioItem back to the Radio164683 object, and on error
 * keeps the bad HTML text only when the content type is -3 or -1.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio164683$15 implements RemoteTrackInfoTask.TrackListener
{
    final Radio164683 radio; final AudioItem item; 

    Radio164683$15(Radio164683 radio, AudioItem audioItem)
    {
        super(); this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackResult(TrackResult trackResult)
    {
        radio.handleTrackResult(item, trackResult);
    }

    @Override
    public final void onError(String lastBadHtml, int contentType)
    {
        if ((contentType == -3) || (contentType == -1)) {
            radio.lastBadHtml = lastBadHtml;
        }
    }
}
