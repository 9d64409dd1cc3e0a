/*
 * Shows the track-info dialog using only the item's title and description, with the other fields
 * blank. Unlike the track-info callback, it cancels the stream-info task before filling the fields
 * and scheduling a new resume task.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76303$17
  implements Runnable
{
  final Radio76303 radio;
  final AudioItem item;

  Radio76303$17(Radio76303 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.cancelOldResumeTask();
    this.radio.cancelOldStreamInfoTask();
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.scheduleResumeTask();
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
