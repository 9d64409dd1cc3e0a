/*
 * Listener for a stream info lookup on one audio item. On success it passes the item and the info
 * to the activity's showTrackInfo. On error codes -3 or -1 it keeps the returned HTML in
 * lastBadHtml, and other errors are ignored.
 */
package com.qualato.Heavy.Metal.Radio;

final class Shoutcastradio_1629218967_679ef6bd67$15 implements StreamInfoTask.Listener {
   final Shoutcastradio_1629218967_679ef6bd67 outer;

   final AudioItem item;

   Shoutcastradio_1629218967_679ef6bd67$15(
         final Shoutcastradio_1629218967_679ef6bd67 o, final AudioItem i) {
      outer = o;
      item = i;
   }

   @Override
   public final void onStreamInfo(final StreamInfo info) {
      outer.showTrackInfo(this.item, info);
   }

   @Override
   public final void onError(final String html, final int lines) {
      if (lines == -3 || lines == -1) {
         outer.lastBadHtml = html;
      }
   }
}
