/*
 * Callback that fills in the owner's track details for one AudioItem once a lookup returns. It
 * removes dialog 3 and copies the item's title and description. Artist, album and year come from
 * the result, or are set to empty strings when it is null. It then sets showingTrackInfo and shows
 * dialog 2. The owner helpers run in this order: access$5200 first, access$5000 after the fields
 * are set, and access$5400 after the flag.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76333$16
implements TrackInfoCallback
{
  Radio76333$16(
      final Radio76333 argOwner,
      final AudioItem argItem)
  {
    this.owner = argOwner;
    this.item = argItem;
  }


  @Override
  public final void onTrackInfo(TrackInfo result)
  {
    this.owner.removeDialog(3);
    Radio76333.access$5200(this.owner);
    this.owner.trackInfoTitle = this.item.title;

    if (null != result)
    {
      this.owner.trackInfoArtist = result.artist;
      this.owner.trackInfoAlbum = result.album;
      this.owner.trackInfoYear = result.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }

    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Radio76333.access$5000(this.owner);
    this.owner.showingTrackInfo = true;
    Radio76333.access$5400(this.owner);
    this.owner.showDialog(2);
  }


  final Radio76333 owner;
  final AudioItem item;
}
