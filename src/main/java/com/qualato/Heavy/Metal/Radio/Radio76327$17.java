/*
 * Opens the same track-info dialog without fetched details: title and description come from the
 * captured item, and the artist, album, year and shoutcast fields are blanked. Unlike
 * Radio76327$16 it calls access$5400 before setting the fields.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76327$17 implements Runnable {
   final Radio76327 radio;
   final AudioItem item;
 
   Radio76327$17(Radio76327 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }
 
   @Override
   public final void run() {
      radio.removeDialog(3);
      Radio76327.access$5200(radio);
      Radio76327.access$5400(radio);
      radio.trackInfoTitle = this.item.title;
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = this.item.description;
      Radio76327.access$5000(radio);
      radio.showingTrackInfo = true;
      radio.showDialog(2);
 
   }
}
