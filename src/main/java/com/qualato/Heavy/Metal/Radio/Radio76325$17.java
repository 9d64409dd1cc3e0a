/*
 * Shows the track info dialog for one item using only its own title and description, with artist,
 * album, year and shoutcast left blank, after closing dialog 3 and dropping the lookup task.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76325$17 implements Runnable {
    final /* synthetic */ AudioItem trackItem;
    final /* synthetic */ Radio76325 screen;

    Radio76325$17(Radio76325 radio76325, AudioItem audioItem) {
        this.screen = radio76325;
        this.trackItem = audioItem;
    }

    @Override
    public final void run() {
        this.screen.removeDialog(3);
        this.screen.trackInfoTask = null;
        // Here the pending item is cleared before the fields are filled, unlike the
        // TrackInfoCallback path.
        this.screen.trackInfoItem = null;
        this.screen.trackInfoTitle = this.trackItem.title;
        this.screen.trackInfoArtist = "";
        this.screen.trackInfoAlbum = "";
        this.screen.trackInfoYear = "";
        this.screen.trackInfoShoutcast = "";
        this.screen.trackInfoDescription = this.trackItem.description;
        // The scroll position is reset so the dialog opens at the top.
        this.screen.trackInfoScrollY = 0;
        this.screen.showingTrackInfo = true;
        this.screen.showDialog(2);
    }
}
