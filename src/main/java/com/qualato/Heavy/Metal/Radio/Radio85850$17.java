/*
 * Runnable that shows dialog 2 without track details. It removes dialog 3, calls access$5200 and
 * access$5400 first, then keeps the AudioItem's title and description, clears artist, album, year
 * and shoutcast, and sets showingTrackInfo.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio85850$17 implements Runnable {

final Radio85850 this$0;
final AudioItem val$item;

Radio85850$17(Radio85850 radio85850, AudioItem audioitem) {
    this.this$0 = radio85850;
    val$item = audioitem;
}

@Override
public final void run() {
    this$0.removeDialog(3);
    Radio85850.access$5200(this$0);
    Radio85850.access$5400(this$0);
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    Radio85850.access$5000(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
}
}
