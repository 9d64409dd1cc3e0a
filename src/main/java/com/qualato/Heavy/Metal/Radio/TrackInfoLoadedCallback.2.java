/*
 * Receives a TrackInfo result for val$a and fills the track-info fields of this$0 before showing
 * dialog 2. onTrackInfo simply delegates to onTrackInfoLoaded.
 */
package com.qualato.Heavy.Metal.Radio;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

    final Radio76307 this$0;
    final AudioItem val$a;

    TrackInfoLoadedCallback( Radio76307 radio76307, AudioItem audioitem )
    {
        this$0 = radio76307;
        val$a = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        onTrackInfoLoaded(trackinfo);
    }

    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Radio76307.access$5200(this$0);
        this$0.trackInfoTitle = val$a.title;
        // A null result still shows the dialog, with artist, album and year blank; title and
        // description always come from val$a, never from the result.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        Radio76307.access$5000(this$0);
        this$0.showingTrackInfo = true;
        // Unlike ShowTrackInfoRunnable, this calls access$5400 only after the fields are set and
        // access$5000 has run.
        Radio76307.access$5400(this$0);
        this$0.showDialog(2);
    }
}
