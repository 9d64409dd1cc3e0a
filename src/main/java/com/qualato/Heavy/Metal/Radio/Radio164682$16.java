/*
 * A callback that fills the radio's track-info fields from the loaded info, or with empty strings
 * when the info is null, and then shows dialog 2 after removing dialog 3.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio164682$16
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfoLoaded(TrackInfo info)
    {
        radio.removeDialog(3);
        Radio164682.access$5200(radio);
        radio.trackInfoTitle = track.title;
        // The title and description always come from the track; only the artist, album and year
        // depend on the info.
        if (info != null)
        {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast field is cleared on both paths.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = track.description;
        Radio164682.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio164682.access$5400(radio);
        radio.showDialog(2);
    }

    final Radio164682 radio;
    final AudioItem track;

    Radio164682$16(Radio164682 radio, AudioItem track)
    {
        this.radio = radio;
        this.track = track;
    }
}
