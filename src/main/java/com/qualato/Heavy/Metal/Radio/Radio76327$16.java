/*
 * Fills the track-info fields of radio from the captured item and the fetched info, then shows
 * dialog 2 after removing dialog 3. A null info blanks artist, album and year, so the dialog still
 * opens with the item's title and description.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76327$16 implements TrackInfoCallback {
   final Radio76327 radio;
   final AudioItem item;
 
   Radio76327$16(Radio76327 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }
 
   @Override
   public final void onTrackInfo(TrackInfo info) {
      radio.removeDialog(3);
      Radio76327.access$5200(radio);
      radio.trackInfoTitle = this.item.title;
      if(info != null) {
         radio.trackInfoArtist = info.artist;
         radio.trackInfoAlbum = info.album;
         radio.trackInfoYear = info.year;
      } else {
         radio.trackInfoArtist = "";
         radio.trackInfoAlbum = "";
         radio.trackInfoYear = "";
      }
 
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = this.item.description;
      Radio76327.access$5000(radio);
      radio.showingTrackInfo = true;
      Radio76327.access$5400(radio);
      radio.showDialog(2);
 
   }
}
