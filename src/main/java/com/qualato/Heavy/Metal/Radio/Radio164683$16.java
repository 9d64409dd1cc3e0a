/*
 * Fills Radio164683's track-info fields for one AudioItem, then removes dialog 3 and shows dialog
 * 2. Title and description always come from the item; artist, album and year come from trackInfo,
 * or all become empty strings when it is null. The shoutcast field is always cleared.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio164683$16 implements TrackInfoCallback
{
    final AudioItem item;
    final Radio164683 radio;

    Radio164683$16(Radio164683 radio, AudioItem audioItem)
    {
        super();
        this.radio = radio; 
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoYear = radio.trackInfoArtist = radio.trackInfoAlbum = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfo();
        radio.showingTrackInfo = true;
        radio.refreshTrackInfoDialog();
        radio.showDialog(2);
    }
}
