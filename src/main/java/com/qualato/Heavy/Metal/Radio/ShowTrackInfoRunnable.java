/*
 * Fills the track-info fields of this$0 from val$a alone, taking title and description from the
 * item and blanking artist, album, year and shoutcast. It then sets showingTrackInfo and shows
 * dialog 2 after removing dialog 3.
 */
package com.qualato.Heavy.Metal.Radio;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio76307 this$0;
    final AudioItem val$a;

    ShowTrackInfoRunnable(Radio76307 radio76307, AudioItem audioitem)
    {
        this$0 = radio76307;
        val$a = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Radio76307.access$5200(this$0);
        Radio76307.access$5400(this$0);
        this$0.trackInfoTitle = val$a.title;
        // Nothing is looked up here, so the blanks replace any values left over from a previous
        // track.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        Radio76307.access$5000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
