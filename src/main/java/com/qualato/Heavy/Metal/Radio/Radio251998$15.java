/*
 * Listener for a StreamInfoTask on one audio item: on success it shows that item's stream info in
 * Radio251998.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio251998$15
    implements StreamInfoTask.Listener {

  final Radio251998 radio;

  final AudioItem item;

  Radio251998$15(
      final Radio251998 radio,
      final AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onError(final String theHtml, final int statusCode) {
    // Only these two codes keep the returned HTML in lastBadHtml; other errors leave it unchanged.
    if ((statusCode == -3)
        || (statusCode == -1)) {
      this.radio.lastBadHtml = theHtml;
    }
  }

  @Override
  public final void onStreamInfo(final StreamInfo streamInfo) {
    this.radio.showTrackInfo(this.item, streamInfo);
  }
}
