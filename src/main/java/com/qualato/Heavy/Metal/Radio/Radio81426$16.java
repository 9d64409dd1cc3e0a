/*
 * Callback that fills the owner's track-info fields for one AudioItem and shows dialog 2 after
 * removing dialog 3. Title and description always come from the item. Artist, album and year come
 * from the TrackInfo, or are set to empty strings when it is null.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio81426$16 implements TrackInfoCallback {

    private final AudioItem audioItem;
    final Radio81426 owner;

    Radio81426$16(Radio81426 radio, AudioItem audioItem) {
        owner = radio;
        this.audioItem = audioItem;
    }

    @Override
    public void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.clearTrackInfoFields();
        owner.trackInfoTitle = audioItem.title;
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        // The fields must be set before the dialog is prepared and shown, or it displays stale
        // values.
        owner.prepareTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.releaseTrackInfoLock();
        owner.showDialog(2);
    }


}
