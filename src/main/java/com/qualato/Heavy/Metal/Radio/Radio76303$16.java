/*
 * Fills the radio's track-info fields when track info arrives for one item, then swaps dialog 3
 * for dialog 2. Title and description always come from the item, and artist, album and year come
 * from trackInfo.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76303$16 implements TrackInfoCallback {
  final Radio76303 radio;
  final AudioItem item;

  Radio76303$16(Radio76303 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.radio.removeDialog(3);
    this.radio.cancelOldResumeTask();
    this.radio.trackInfoTitle = this.item.title;
    // A null trackInfo still shows the dialog, with artist, album and year left blank.
    if (trackInfo != null) {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    } else {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    // The old resume task was cancelled above, so only this newly scheduled one remains.
    this.radio.scheduleResumeTask();
    this.radio.showingTrackInfo = true;
    this.radio.cancelOldStreamInfoTask();
    this.radio.showDialog(2);
  }
}
