/*
 * Fills the activity's track-info fields from a lookup result for one audio item, then swaps
 * dialog 3 for dialog 2.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76328$16 implements TrackInfoCallback {

  Radio76328$16(Radio76328 radio, AudioItem audioItem) {
    this.radio = radio;
    this.audioItem = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.radio.removeDialog(3);
    this.radio.resetTrackInfo();
    this.radio.trackInfoTitle = this.audioItem.title;
    // A null result blanks artist, album and year, while title and description still come from the
    // audio item.
    if (trackInfo != null) {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.audioItem.description;
    this.radio.updateTrackInfoViews();
    this.radio.showingTrackInfo = true;
    // Fields are set and views updated before the dialog is prepared and shown.
    this.radio.prepareTrackInfoDialog();
    this.radio.showDialog(2);
  }

  final AudioItem audioItem;

  final Radio76328 radio;
}
