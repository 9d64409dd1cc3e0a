/*
 * Shows dialog 2 with only the item's title and description, leaving artist, album, year and
 * shoutcast empty.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76334$17 implements Runnable
{
   final Radio76334 radio;
   final AudioItem item;

   Radio76334$17(Radio76334 radio76334, AudioItem audioItem)
   {
        radio = radio76334;
        item = audioItem;
   }

   @Override
   public final void run()
   {
       radio.removeDialog(3);
       radio.clearTrackInfo();
       // Runs right after clearTrackInfo, before the fields are refilled and before
       // showingTrackInfo is set.
       radio.updateTrackInfoUi();
       radio.trackInfoTitle = item.title;
       radio.trackInfoArtist = "";
       radio.trackInfoAlbum = "";
       radio.trackInfoYear = "";
       radio.trackInfoShoutcast = "";
       radio.trackInfoDescription = item.description;
       radio.refreshTrackInfo();
       radio.showingTrackInfo = true;
       radio.showDialog(2);
   }
}
