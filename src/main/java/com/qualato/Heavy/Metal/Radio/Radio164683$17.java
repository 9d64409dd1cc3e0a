/*
 * Shows dialog 2 for one AudioItem with only its title and description, after removing dialog 3.
 * Artist, album, year and shoutcast are cleared to empty strings, and refreshTrackInfoDialog runs
 * before these fields are set.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio164683$17
    implements Runnable
{
    final AudioItem item;
    final Radio164683 radio; 

    Radio164683$17(Radio164683 radio, AudioItem audioItem1)
    {
        super();
        this.radio = radio;
        item = audioItem1;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.refreshTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoYear = radio.trackInfoArtist = radio.trackInfoAlbum = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
