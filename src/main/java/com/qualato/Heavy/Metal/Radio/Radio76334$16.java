/*
 * Once track info arrives for one item, closes dialog 3, refills the radio's track-info fields and
 * opens dialog 2.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76334$16 implements TrackInfoCallback
{
   final Radio76334 radio;
   final AudioItem item;

   Radio76334$16(Radio76334 radio76334, AudioItem audioItem)
   {
        radio = radio76334;
        item = audioItem;
   }

   @Override
   public final void onInfoLoaded(TrackInfo aTrackInfo)
   {
       radio.removeDialog(3);
       radio.clearTrackInfo();
       radio.trackInfoTitle = item.title;
       // A null result still opens the dialog, with the item's title and description but empty
       // artist, album and year.
       if (aTrackInfo != null)
       {
           radio.trackInfoArtist = aTrackInfo.artist;
           radio.trackInfoAlbum = aTrackInfo.album;
           radio.trackInfoYear = aTrackInfo.year;
       } else
       {
           radio.trackInfoArtist = "";
           radio.trackInfoAlbum = "";
           radio.trackInfoYear = "";
       }
       radio.trackInfoShoutcast = "";
       radio.trackInfoDescription = item.description;
       radio.refreshTrackInfo();
       // Set before updateTrackInfoUi, so that call already sees the flag as true.
       radio.showingTrackInfo = true;
       radio.updateTrackInfoUi();
       radio.showDialog(2);
   }
}
