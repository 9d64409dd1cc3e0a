/*
 * Listens for the result of a stream-info request for one item: info goes to the radio's
 * showTrackInfo, and on error codes -3 or -1 the returned HTML is stored in lastBadHtml, while
 * other codes are ignored.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76303$15 implements StreamInfoTask.Listener {
  final Radio76303 radio;
  final AudioItem item;

  Radio76303$15(Radio76303 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(StreamInfo streamInfo) {
    this.radio.showTrackInfo(this.item, streamInfo);
  }

  @Override
  public final void onError(String html, int errorCode) {
    if ((errorCode == -3) || (errorCode == -1))
      this.radio.lastBadHtml = html;
  }
}
