/*
 * A listener for resolving one track: a resolved stream is passed back to the Radio164682 instance
 * together with the track, and for resolve errors with status -3 or -1 the returned HTML is kept
 * in lastBadHtml.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio164682$15
    implements RemoteTrackInfoTask.TrackListener
{

    @Override
    public final void onTrackResolved(StreamInfo resolved)
    {
        Radio164682.access$3100(radio, track, resolved);
    }

    @Override
    public final void onResolveError(String html, int status)
    {
        // Both -3 and -1 store the same field; any other status is ignored.
        if (status == -3)
        {
            radio.lastBadHtml = html;
            return;
        }
        if (status == -1)
            radio.lastBadHtml = html;
    }

    final Radio164682 radio;
    final AudioItem track;

    Radio164682$15(Radio164682 radio, AudioItem track)
    {
        this.radio = radio;
        this.track = track;
    }
}
