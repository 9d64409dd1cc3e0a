package com.qualato.Heavy.Metal.Radio;

/**
 * Shows the track info dialog with only the item's title and description. Here
 * the pending item is cleared before the fields are filled.
 */
final class Radio76318$17
  implements Runnable
{
  final Radio76318 owner;
  final AudioItem item;

  Radio76318$17(Radio76318 radio, AudioItem audioItem)
  {
    this.owner = radio;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.trackInfoTask = null;
    this.owner.gettingTrackInfoItem = null;
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
