/*
 * Receives track info for one item. It closes dialog 3 and clears the pending task and item. It
 * fills the activity's track fields from the item's title and description and from the result's
 * artist, album and year, then resets the scroll position and shows dialog 2.
 */
package com.qualato.Heavy.Metal.Radio;

final class Shoutcastradio_1629218967_679ef6bd67$16 implements TrackInfoCallback {
   final Shoutcastradio_1629218967_679ef6bd67 outer;

   final AudioItem item;

   Shoutcastradio_1629218967_679ef6bd67$16(
         final Shoutcastradio_1629218967_679ef6bd67 o, final AudioItem i) {
      outer = o;
      item = i;
   }

   @Override
   public final void onTrackInfo(final TrackInfo trackInfo) {
      outer.removeDialog(3);
      outer.trackInfoTask = null;
      outer.trackInfoTitle = item.title;
      // A null result still opens the dialog, with blank artist, album and year.
      if (trackInfo != null) {
         outer.trackInfoArtist = trackInfo.artist;
         outer.trackInfoAlbum = trackInfo.album;
         outer.trackInfoYear = trackInfo.year;
      } else {
         outer.trackInfoArtist = "";
         outer.trackInfoAlbum = "";
         outer.trackInfoYear = "";
      }
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      outer.trackInfoScrollY = 0;
      outer.showingTrackInfo = true;
      outer.pendingTrackItem = null;
      outer.showDialog(2);
   }
}
