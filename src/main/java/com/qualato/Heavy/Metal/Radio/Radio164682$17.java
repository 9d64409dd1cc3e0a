/*
 * A runnable that shows the track-info dialog using only the track's own title and description,
 * with the artist, album, year and Shoutcast fields cleared.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio164682$17
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio164682.access$5200(radio);
        // Unlike the loaded-info callback, this calls access$5400 before setting the fields, not
        // after.
        Radio164682.access$5400(radio);
        radio.trackInfoTitle = track.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = track.description;
        Radio164682.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio164682 radio;
    final AudioItem track;

    Radio164682$17(Radio164682 radio, AudioItem track)
    {
        this.radio = radio;
        this.track = track;
    }
}
