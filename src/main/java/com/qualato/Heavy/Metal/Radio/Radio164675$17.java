/*
 * Runnable that shows the track-info dialog for one item using only the item's own title and
 * description.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio164675$17 implements Runnable {

    final Radio164675 radio;
    final AudioItem item;

    Radio164675$17(Radio164675 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        // The view is updated right after clearing, before the fields below are filled, so it
        // reflects the cleared state.
        radio.updateTrackInfoView();
        radio.trackInfoTitle = item.title;
        // Artist, album, year and Shoutcast are blanked because this path has no lookup result to
        // fill them.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.prepareTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}
