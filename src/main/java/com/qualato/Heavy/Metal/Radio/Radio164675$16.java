/*
 * Fills the activity's track-info fields for one item from a lookup callback, then shows dialog 2
 * with them.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio164675$16 implements TrackInfoCallback {

    final Radio164675 radio;
    final AudioItem item;

    Radio164675$16(Radio164675 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed and the old fields are cleared before new values are written, so
        // nothing from a previous track remains.
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        // With null info, artist, album and year become empty strings rather than null; title and
        // description always come from the item.
        if (trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // prepareTrackInfo runs only after every field is set, and before the view update and
        // showDialog(2).
        radio.prepareTrackInfo();
        radio.showingTrackInfo = true;
        radio.updateTrackInfoView();
        radio.showDialog(2);
    }

}
