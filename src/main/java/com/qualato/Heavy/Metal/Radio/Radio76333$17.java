/*
 * Runnable that shows dialog 2 for one AudioItem with only its title and description. It first
 * removes dialog 3 and clears artist, album, year and shoutcast. Unlike Radio76333$16, it calls
 * access$5400 before filling the fields.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76333$17
implements Runnable
{
  Radio76333$17(
      final Radio76333 argOwner,
      final AudioItem argItem)
  {
    this.owner = argOwner;
    this.item = argItem;
  }

  public final void run()
  {
    this.owner.removeDialog(3);
    Radio76333.access$5200(this.owner);
    Radio76333.access$5400(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Radio76333.access$5000(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }


  final Radio76333 owner;
  final AudioItem item;
}
