/*
 * A track-info callback that takes title and description from the stored item and artist, album
 * and year from the lookup result. It then removes dialog 3, refreshes and updates the owner's
 * views, marks the info as showing and opens dialog 2.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio81428TrackInfoCallback implements TrackInfoCallback {
    final Radio81428 owner;
    final AudioItem  item;

    Radio81428TrackInfoCallback(Radio81428 owner, AudioItem item) {
        this.owner = owner;
        this.item  = item;
    }

    @Override
    public final void
    onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        Radio81428.clearTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        // A null result blanks the three fields with empty strings, so they never hold null; the
        // shoutcast text is blanked in both cases.
        if (trackInfo != null) {
            owner.trackInfoArtist    = trackInfo.artist;
            owner.trackInfoAlbum     = trackInfo.album;
            owner.trackInfoYear      = trackInfo.year;
        } else {
            owner.trackInfoArtist    = "";
            owner.trackInfoAlbum     = "";
            owner.trackInfoYear      = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio81428.refreshTrackInfo(owner);
        owner.trackInfoShowing = true;
        Radio81428.updateTrackInfoViews(owner);
        owner.showDialog(2);
    }
}
