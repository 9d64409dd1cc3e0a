/*
 * Callback that turns a track info lookup for one audio item into track info dialog state on
 * Radio251998. It closes dialog 3, clears the pending task and fills the title, artist, album,
 * year and description, using empty strings when no info came back. It then resets the scroll and
 * shows dialog 2.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio251998$16
    implements TrackInfoCallback {

  final Radio251998 radio;

  final AudioItem item;

  Radio251998$16(
      final Radio251998 radio,
      final AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo theInfo) {
    this.radio.removeDialog(3);
    this.radio.trackInfoTask = null;
    this.radio.trackInfoTitle = this.item.title;
    if (null != theInfo) {
      this.radio.trackInfoArtist = theInfo.artist;
      this.radio.trackInfoAlbum = theInfo.album;
      this.radio.trackInfoYear = theInfo.year;
    } else {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.trackInfoItem = null;
    this.radio.showDialog(2);
  }
}
