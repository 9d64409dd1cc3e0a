/*
 * Shows dialog 2 for one item without looked-up details: it removes dialog 3, blanks artist,
 * album, year and shoutcast, and keeps only the item's title and description.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76310$17
implements Runnable {
    final Radio76310 outer;
    final AudioItem item;

    Radio76310$17(Radio76310 radio, AudioItem audioItem) {
        this.outer = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Radio76310.access$5200(this.outer);
        Radio76310.access$5400(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Radio76310.access$5000(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
