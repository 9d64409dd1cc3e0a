/*
 * Shows dialog 2 with only the AudioItem's title and description, clearing artist, album, year and
 * shoutcast. Unlike the callback version, it calls access$5400 before it sets the fields, not just
 * before it opens the dialog.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76300$17 implements Runnable {
    final Radio76300 owner;
    final AudioItem item;
    
    Radio76300$17(final Radio76300 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Radio76300.access$5200(this.owner);
        Radio76300.access$5400(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Radio76300.access$5000(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
