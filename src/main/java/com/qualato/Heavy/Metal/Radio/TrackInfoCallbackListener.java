/*
 * Receives fetched track info for one AudioItem and fills the owner's track-info fields from it.
 * The title and description always come from the item, while artist, album and year are blanked
 * when no info arrived. It then closes dialog 3 and shows dialog 2.
 */
package com.qualato.Heavy.Metal.Radio;

final class TrackInfoCallbackListener
  implements TrackInfoCallback
{
  final Radio164679 owner;
  final AudioItem       item;

  TrackInfoCallbackListener( Radio164679 activity, AudioItem audioItem )
  {
    owner = activity;
    item  = audioItem;
  }

  @Override
  public final void onTrackInfo( TrackInfo trackInfo )
  {
    owner.removeDialog( 3 );
    owner.trackInfoTask = null;

    owner.trackInfoTitle = item.title;

    if ( trackInfo != null )
    {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum  = trackInfo.album;
      owner.trackInfoYear   = trackInfo.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum  = "";
      owner.trackInfoYear   = "";
    }

    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    owner.trackInfoScrollY = 0;

    // Set after the scroll position is reset and before the pending item is cleared, with the new
    // info in place.
    owner.showingTrackInfo = true;

    owner.pendingAudioItem = null;

    owner.showDialog( 2 );
  }
}
