/*
 * Shows dialog 2 for an item without looking up track info. It closes dialog 3, clears the task
 * and the pending item, and fills only the title and description. All other track fields are set
 * to empty strings and the scroll position is reset.
 */
package com.qualato.Heavy.Metal.Radio;

final class Shoutcastradio_1629218967_679ef6bd67$17 implements Runnable {
   final Shoutcastradio_1629218967_679ef6bd67 outer;

   final AudioItem item;

   Shoutcastradio_1629218967_679ef6bd67$17(
         final Shoutcastradio_1629218967_679ef6bd67 o, final AudioItem i) {
      outer = o;
      item = i;
   }

   @Override
   public final void run() {
      outer
            .removeDialog(3);
      outer.trackInfoTask = null;
      outer.pendingTrackItem = null;
      outer.trackInfoTitle = item.title;
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      outer.trackInfoScrollY = 0;
      outer.showingTrackInfo = true;
      outer.showDialog(2);
   }
}
