/*
 * A Runnable that fills the owner's track-info fields with just the item's title and description.
 * It blanks artist, album, year and shoutcast text, then removes dialog 3 and shows dialog 2.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio81428EmptyTrackInfoRunnable implements Runnable {
    final Radio81428 owner;
    final AudioItem  item;

    Radio81428EmptyTrackInfoRunnable(Radio81428 owner, AudioItem item) {
        this.owner = owner;
        this.item  = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Radio81428.clearTrackInfoDialog(owner);
        Radio81428.updateTrackInfoViews(owner);
        owner.trackInfoTitle       = item.title;
        owner.trackInfoArtist      = "";
        owner.trackInfoAlbum       = "";
        owner.trackInfoYear        = "";
        owner.trackInfoShoutcast   = "";
        owner.trackInfoDescription = item.description;
        Radio81428.refreshTrackInfo(owner);
        // Marked as showing before showDialog, so the flag is already set when dialog 2 is built.
        owner.trackInfoShowing = true;
        owner.showDialog(2);
    }
}
