/*
 * Fills the owner's track info fields for one audio item from a lookup result and shows the
 * dialog. It removes dialog 3 and clears the pending task and item, then shows dialog 2. A null
 * result leaves artist, album and year empty, while the title and description come from the item
 * in both cases.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76318$16
  implements TrackInfoCallback
{
  final Radio76318 owner;
  final AudioItem item;

  Radio76318$16(Radio76318 radio, AudioItem audioItem)
  {
    this.owner = radio;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.trackInfoTask = null;
    this.owner.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.gettingTrackInfoItem = null;
    this.owner.showDialog(2);
  }
}
