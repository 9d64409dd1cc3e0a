/*
 * Shows the track-info dialog for one audio item with only its title and description, leaving
 * artist, album, year and shoutcast blank.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76328$17 implements Runnable {

  Radio76328$17(Radio76328 radio, AudioItem audioItem) {
    this.radio = radio;
    this.audioItem = audioItem;
  }

  @Override
  public final void run() {
    this.radio.removeDialog(3);
    this.radio.resetTrackInfo();
    // Unlike Radio76328$16, prepareTrackInfoDialog runs here before the fields are set and the
    // views updated.
    this.radio.prepareTrackInfoDialog();
    this.radio.trackInfoTitle = this.audioItem.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.audioItem.description;
    this.radio.updateTrackInfoViews();
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }

  final AudioItem audioItem;

  final Radio76328 radio;
}
