/*
 * Runnable that shows the track info dialog for one audio item without looked-up details. It
 * closes dialog 3, clears the pending task and item, and sets only the title and description,
 * blanking the other fields. It then resets the scroll and shows dialog 2.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio251998$17
    implements Runnable {

  final Radio251998 radio;

  final AudioItem item;

  Radio251998$17(
      final Radio251998 radio,
      final AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    this.radio.removeDialog(3);
    this.radio.trackInfoTask = null;
    this.radio.trackInfoItem = null;
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
