/*
 * Listener bound to one activity and one audio item: a successful lookup passes the stream info to
 * showTrackInfo for that item, while some failures keep the returned HTML on the activity.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio164675$15 implements RemoteTrackInfoTask.TrackListener {

    final Radio164675 radio;
    final AudioItem item;

    Radio164675$15(Radio164675 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo streamInfo)
    {
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only error codes -3 and -1 store the HTML in lastBadHtml; any other code is ignored, and
        // no error path shows anything.
        if (errorCode == -3)
        {
            radio.lastBadHtml = html;
        } else
        if (errorCode == -1)
        {
            radio.lastBadHtml = html;
            return;
        }
    }

}
