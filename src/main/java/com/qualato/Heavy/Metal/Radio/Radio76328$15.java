/*
 * Stream-info listener bound to one audio item: received info goes to showTrackInfo along with
 * that item.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76328$15 implements StreamInfoTask.Listener {

  Radio76328$15(Radio76328 radio, AudioItem audioItem) {
    this.radio = radio;
    this.audioItem = audioItem;
  }

  @Override
  public final void onStreamInfoReceived(StreamInfo streamInfo) {
    this.radio.showTrackInfo(this.audioItem, streamInfo);
  }

  @Override
  public final void onHtmlReceived(String html, int streamInfoVersion) {
    // Only versions -3 and -1 keep the HTML in lastBadHtml; any other version leaves it unchanged.
    if (streamInfoVersion == -3 || streamInfoVersion == -1) {
      this.radio.lastBadHtml = html;
    }
  }

  final AudioItem audioItem;

  final Radio76328 radio;
}
