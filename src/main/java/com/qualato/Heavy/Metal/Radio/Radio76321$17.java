/*
 * Runnable that opens the track-info dialog for one track without looked-up details: it closes
 * dialog 3, clears the pending task and item, and fills only the title and description.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76321$17 implements Runnable {
    final Radio76321 radio;
    final AudioItem track;

    Radio76321$17(Radio76321 radio, AudioItem track)
    {
        this.radio = radio;
        this.track = track;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.pendingTask = null;
        this.radio.pendingItem = null;
        final Radio76321 mainInstance  = this.radio;
        mainInstance.trackInfoTitle = this.track.title;
        // Fields that would come from a lookup are set to empty so values from an earlier track do
        // not show.
        mainInstance.trackInfoArtist = "";
        mainInstance.trackInfoAlbum = "";
        mainInstance.trackInfoYear = "";
        mainInstance.trackInfoShoutcast = "";
        mainInstance.trackInfoDescription = this.track.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
