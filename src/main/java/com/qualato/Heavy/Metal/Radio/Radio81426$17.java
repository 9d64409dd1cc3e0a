/*
 * Runnable that shows the track-info dialog with only the AudioItem's title and description,
 * leaving artist, album, year and shoutcast empty. Unlike the TrackInfo callback, it releases the
 * lock before filling the fields.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio81426$17 implements Runnable {
    final Radio81426 owner;
    
    private final AudioItem audioItem;

    Radio81426$17(Radio81426 radio, AudioItem audioItem) {
        super();
        owner = radio;
        this.audioItem = audioItem;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoFields();
        owner.releaseTrackInfoLock();
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.prepareTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
