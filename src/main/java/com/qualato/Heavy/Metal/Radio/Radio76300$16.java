/*
 * Fills the owner's track-info fields when a lookup finishes, then shows dialog 2. It removes
 * dialog 3 first, takes title and description from the AudioItem, and uses the result's artist,
 * album and year, or empty strings when the result is null. The shoutcast field is always cleared,
 * and showingTrackInfo is set before the dialog is shown.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76300$16 implements TrackInfoCallback {
    final Radio76300 owner;
    final AudioItem item;
    
    Radio76300$16(final Radio76300 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo result) {
        this.owner.removeDialog(3);
        Radio76300.access$5200(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        if (result != null) {
            this.owner.trackInfoArtist = result.artist;
            this.owner.trackInfoAlbum = result.album;
            this.owner.trackInfoYear = result.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Radio76300.access$5000(this.owner);
        this.owner.showingTrackInfo = true;
        Radio76300.access$5400(this.owner);
        this.owner.showDialog(2);
    }
}
